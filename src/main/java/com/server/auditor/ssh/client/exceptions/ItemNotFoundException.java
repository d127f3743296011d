package com.server.auditor.ssh.client.exceptions;

import com.server.auditor.ssh.client.errors.ClientException;

/**
 * A stored item that an operation needs is not in the database.
 */
public class ItemNotFoundException extends ClientException {

    /**
     * The message goes to the ClientException constructor.
     */
    public ItemNotFoundException(String message) {
        super(message);
    }
}
