/*
 * Immutable pairing of a session type with an integer index, read through public final fields.
 */
package com.server.auditor.ssh.client.session.model;

import app.terminal.session.SessionType;

public class IndexedSession {
    public final int index;
    public final SessionType session;

    public IndexedSession(SessionType sessionType, int index) {
        this.index = index;
        this.session = sessionType;
    }
}
