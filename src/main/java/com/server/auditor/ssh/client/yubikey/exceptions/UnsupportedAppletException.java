package com.server.auditor.ssh.client.yubikey.exceptions;

/**
 * The key's OATH applet version is not supported.
 */
public class UnsupportedAppletException extends Exception {
    public UnsupportedAppletException(String message) {
        // Thrown when the SELECT reply has no version, or its first version byte is zero.
        super(message);
    }
}
