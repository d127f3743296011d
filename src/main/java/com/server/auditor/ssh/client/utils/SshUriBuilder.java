/*
 * Builds ssh, telnet and mosh URIs from a host, an optional user name and an optional port. It
 * also offers validity checks that try to build a URI and see whether a host comes out. Any
 * builder returns null instead of throwing when the host is empty or the URI cannot be formed.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import logging.core.Logger;

public class SshUriBuilder {

    /**
     * The parameters are in the order user name, then host. makeTelnetUri takes host first.
     */
    public static URI makeSshUri(final String userName,
                                 final String host,
                                 final Integer port)  {
        return buildUri("ssh", host, userName, port, 22);
    }

    public static URI makeTelnetUri(final String host,
                                    final String userName,
                                    final Integer port) {

        return buildUri("telnet", host, userName, port, 23);
    }


    /**
     * The first argument is used as the URI's host, and the port defaults to 22.
     */
    public static URI makeMoshUri(String sshUri, String userName, Integer port) {
        return buildUri("mosh", sshUri, userName, port, 22);
    }

    private static URI buildUri(String scheme,
                                final String host,
                                String userName,
                                final Integer port,
                                int defaultPort) {

        if (TextUtils.isEmpty(host)) return null;
        // A port of null or 0 is replaced by the scheme's default, such as 22 for ssh or 23 for
        // telnet.
        Integer fixedPort = (port == null || port == 0) ? defaultPort : port;

        try {
            if (!TextUtils.isEmpty(userName)) {
                try {
                    // The user name is URL-encoded as UTF-8, so, for example, "a b" becomes "a+b"
                    // before it goes into the user-info part.
                    userName = URLEncoder.encode(userName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Crashlytics.logException(e);
                }
            } else {
                // An empty user name becomes null, so the URI has no user-info part and no "@".
                userName = null;
            }

            final URI uri = new URI(scheme, userName, host, fixedPort, null, null, null);
            // The result is also rejected when the parsed URI ends up with an empty host.
            if (TextUtils.isEmpty(uri.getHost())) {
                Logger.debug("makeUri() called with: host = [%s], port = [%d]", host, fixedPort);
                Logger.error("uri.getHost() is empty!");
                return null;
            }
            return uri;
        } catch (URISyntaxException e) {
            // ignore
        }
        return null;
    }

    /**
     * Checks only whether the user name can appear in a URI, using a fixed host and port.
     */
    public static boolean isLocalUriValid(String username) {
        URI url = SshUriBuilder.makeSshUri(username, "localhost", 22);
        return url != null && !TextUtils.isEmpty(url.getHost());
    }

    /**
     * Checks only whether the host is acceptable, using a fixed user and port.
     */
    public static boolean isValidRootHost(String host) {
        URI sshURI = SshUriBuilder.makeSshUri("root", host, 22);
        return sshURI != null &&
               !TextUtils.isEmpty(sshURI.getHost());

    }

    /**
     * Validates the host and the user info separately, each paired with a fixed counterpart.
     */
    public static boolean isValidUri(URI sshURI) {
        return isValidRootHost(sshURI.getHost()) && isLocalUriValid(sshURI.getUserInfo());
    }
}
