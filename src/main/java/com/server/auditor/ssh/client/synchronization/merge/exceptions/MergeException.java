/*
 * Unchecked exception that merge code throws, carrying a message, a cause or neither.
 */
package com.server.auditor.ssh.client.synchronization.merge.exceptions;

public final class MergeException extends RuntimeException {

    public MergeException() {
        super();
    }

    public MergeException(String message) {
        super(message);
    }

    public MergeException(Throwable cause) {
        super(cause);
    }
}
