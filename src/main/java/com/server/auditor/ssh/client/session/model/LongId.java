/*
 * Immutable wrapper holding a single long id in a final field.
 */
package com.server.auditor.ssh.client.session.model;

public class LongId {
    public final long id;

    public LongId(long id) {
        this.id = id;
    }
}
