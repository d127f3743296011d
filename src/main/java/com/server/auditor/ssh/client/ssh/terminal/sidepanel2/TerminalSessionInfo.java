/*
 * Event payload pairing a terminal session id with its connection. SidePanelController posts it
 * when the drawer opens with a session set. It has no setters.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel2;

import com.server.auditor.ssh.client.models.connections.Connection;

public class TerminalSessionInfo {
    private Connection connection;
    private int terminalSessionId;

    public TerminalSessionInfo(int terminalSessionId, Connection connection) {
        this.terminalSessionId = terminalSessionId;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public int getTerminalSessionId() {
        return terminalSessionId;
    }
}
