/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.server.auditor.ssh.client.errors;

public class ClientException extends Exception {
    public ClientException(String message) {
        super(message);
    }

}
