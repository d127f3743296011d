/*
 * Callbacks for a session that connects, later disconnects, or fails to connect, reported by
 * connection id.
 */
package com.server.auditor.ssh.client.session2;

import app.terminal.session.base.BaseSession;

public interface SessionListener {
    void onSessionConnected(BaseSession newSession);

    void onSessionDisconnected(BaseSession session);

    void onSessionConnectFailed(int connectionId);
}
