/*
 * Immutable holder that pairs a connection with a port number and a session type, all set once in
 * the constructor and read through public final fields.
 */
package com.server.auditor.ssh.client.session.model;

import com.server.auditor.ssh.client.models.connections.Connection;

import app.terminal.session.base.BaseSession;
import app.terminal.session.SessionType;

public class ConnectionRecord {
    public final Connection connection;
    public final int port;
    public final SessionType session;

    public ConnectionRecord(SessionType sessionType, Connection connection, BaseSession baseSession, int port) {
        this.connection = connection;
        this.port = port;
        this.session = sessionType;
    }
}
