package com.server.auditor.ssh.client.yubikey.exceptions;

/**
 * The key refused to select the OATH applet.
 */
public class AppletSelectException extends Exception {
    public AppletSelectException(String message) {
        // Thrown for any other failing SELECT status, which the message gives in hex.
        super(message);
    }
}
