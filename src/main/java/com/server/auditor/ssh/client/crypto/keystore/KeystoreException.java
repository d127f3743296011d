/*
 * Unchecked message-only exception; SecureStorageFactory logs one on an SDK level drop.
 */
package com.server.auditor.ssh.client.crypto.keystore;

public final class KeystoreException extends RuntimeException {
    public KeystoreException(String message) {
        super(message);
    }
}
