package com.server.auditor.ssh.client.callbacks;

import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * What the screen does when a list asks to connect to a connection, to show one whose session was
 * removed, or to open a history entry.
 */
public interface HostActionListener {

    void onConnectionAction(Connection connection);

    /**
     * The session is already gone; the screen shows the connection instead of connecting to it.
     */
    void onConnectionRemoved(Connection connection);

    void onUsedHostAction(UsedHost usedHost);
}
