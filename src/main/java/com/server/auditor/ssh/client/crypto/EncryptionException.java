/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.server.auditor.ssh.client.crypto;

public final class EncryptionException extends RuntimeException {
    public EncryptionException(String message) {
        super(message);
    }
}
