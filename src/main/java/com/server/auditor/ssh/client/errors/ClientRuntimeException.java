/*
 * Unchecked exception that carries only a message and cannot be subclassed.
 */
package com.server.auditor.ssh.client.errors;

public final class ClientRuntimeException extends RuntimeException {
    public ClientRuntimeException(String errorMessage) {
        super(errorMessage);
    }
}
