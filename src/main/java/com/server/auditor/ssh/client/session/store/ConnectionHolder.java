/*
 * Mutable holder pairing a terminal session with its active connection; both start null and are
 * set independently through setters, so a reader may find either one unset.
 */
package com.server.auditor.ssh.client.session.store;

import com.server.auditor.ssh.client.models.ActiveConnection;

import app.terminal.session.TerminalSession;

public class ConnectionHolder {
    private TerminalSession session;
    private ActiveConnection activeConnection;

    public void setSession(TerminalSession session) {
        this.session = session;
    }

    public TerminalSession getSession() {
        return session;
    }

    public void setActiveConnection(ActiveConnection activeConnection) {
        this.activeConnection = activeConnection;
    }

    public ActiveConnection getActiveConnection() {
        return activeConnection;
    }
}
