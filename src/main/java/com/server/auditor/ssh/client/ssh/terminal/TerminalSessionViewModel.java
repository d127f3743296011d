/*
 * Holds one terminal session, its connection and an integer position in an androidx ViewModel, so
 * the values outlive configuration changes of the owning screen. The accessors only store and
 * return values. The session and connection stay null, and the position stays 0, until they are
 * set.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.models.connections.Connection;
import app.terminal.session.TerminalSession;

public final class TerminalSessionViewModel extends ViewModel {

    private TerminalSession terminalState;
    private int position;
    private Connection connection;

    public final TerminalSession getTerminalState() {
        return this.terminalState;
    }

    public final void setTerminalState(TerminalSession terminalState) {

        this.terminalState = terminalState;
    }

    public final Connection getConnection() {
        return this.connection;
    }

    public final void setConnection(Connection connection) {

        this.connection = connection;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final int getPosition() {
        return this.position;
    }
}
