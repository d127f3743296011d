package com.server.auditor.ssh.client.yubikey.exceptions;

/**
 * The OATH applet is not on the key.
 */
public class AppletMissingException extends Exception {
    public AppletMissingException(String message) {
        // Thrown by OathSession when SELECT answers with status 0x6a82.
        super(message);
    }
}
