/*
 * Provides one fixed local URI, built once when the class loads. It stays null if construction
 * throws.
 */
package com.server.auditor.ssh.client.utils;

import java.net.URI;
import java.net.URISyntaxException;

public final class LocalUriHolder {
    private static URI localUri = null;

    static {
        try {
            localUri = new URI("local://user@local");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static URI getLocalUri() {
        return localUri;
    }

}
