/*
 * Wraps a single token string that Gson writes under the JSON key "authy_token"; the setter
 * replaces the value passed to the constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

public class AuthyToken {

    @SerializedName("authy_token")
    private String mAuthyToken;

    public AuthyToken(String token) {
        mAuthyToken = token;
    }

    public String getAuthyToken() {
        return mAuthyToken;
    }

    public void setAuthyToken(String authyToken) {
        mAuthyToken = authyToken;
    }
}
