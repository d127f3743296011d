/*
 * Serializes an SSH command (host, user name and port) as a small JSON object string.
 */
package com.server.auditor.ssh.client.utils;

import com.server.auditor.ssh.client.crypto.DefaultCryptor;

import org.json.JSONException;
import org.json.JSONObject;

public class SshJsonBuilder {
    static {
        new DefaultCryptor();
    }
    /**
     * The port is stored as a JSON number, and the keys are "command", "host", "username" and
     * "port".
     */
    public static String buildSshJson(String host, String username, int port) throws JSONException  {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("command", "ssh")
                .put("host", host)
                .put("username", username)
                .put("port", port);

        return jsonObject.toString();
    }
}
