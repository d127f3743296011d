package com.server.auditor.ssh.client.exceptions;

/**
 * A stored item that an operation needs is not in the database.
 */
public class ItemNotFoundException extends Exception {

    public ItemNotFoundException(String message) {
        super(message);
    }
}
