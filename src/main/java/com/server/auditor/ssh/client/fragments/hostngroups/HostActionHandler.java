/*
 * Handles host actions chosen in a list. A single id is loaded from the hosts adapter and passed
 * to the abstract onHostAction, while several ids are deleted through the host repository and
 * followed by a full sync. Connecting looks for an existing terminal session of the same host that
 * is no longer connected, closes it and starts a new one; otherwise it reopens the last active
 * session. Results go back through ResultCallback: null after deleting or connecting, and the
 * initial id when there is no connection.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.Context;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.callbacks.HostActionListener;
import com.server.auditor.ssh.client.callbacks.IdSelectionListener;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.store.ConnectionHolder;
import com.server.auditor.ssh.client.utils.connection.HostRepository;

public abstract class HostActionHandler implements IdSelectionListener {

    private HostsDBAdapter hostsDBAdapter;

    public abstract void onHostAction(long id, Host host);

    public interface ResultCallback {
        void onResult(Long resultHostId);
    }

    private Context context;
    private final ResultCallback callback;
    private final HostRepository hostRepository;
    private final HostActionListener connectionManager;

    public HostActionHandler(Context context,
                             ResultCallback callback,
                             HostRepository hostRepository,
                             HostActionListener connectionManager,
                             HostsDBAdapter hostsDBAdapter) {
        this.context = context;
        this.callback = callback;
        this.hostRepository = hostRepository;
        this.connectionManager = connectionManager;
        this.hostsDBAdapter = hostsDBAdapter;
    }

    @Override
    public void onIdSelected(long id) {
        Host host = hostsDBAdapter.getApplicationModel(id);
        onHostAction(id, host);
    }

    /**
     * Deletes the same way as onIdsSelected but starts no sync.
     */
    public void removeHosts(long[] ids) {
        for (long id : ids) {
            // Entries of -1 are skipped; ids are narrowed to int for the repository, so ids above
            // Integer.MAX_VALUE wrap.
            if (id == -1) continue;
            hostRepository.deleteHost((int) id);
        }
        callback.onResult(null);
    }

    @Override
    public void onIdsSelected(long[] ids) {
        for (long id : ids) {
            if (id == -1) continue;
            hostRepository.deleteHost((int) id);
        }
        callback.onResult(null);
        com.server.auditor.ssh.client.app.AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    public void connectTo(Connection connection, long initialId) {
        // With no connection, the initial id is handed back unchanged.
        if (connection == null) {
            callback.onResult(initialId);
        } else {
            Long activeSessionId = null;
            // Only Host connections are checked for a stale session; other Connection types go
            // straight to reopening the last active session.
            if (connection instanceof Host) {
                activeSessionId = findActiveSessionId((Host) connection);
            }
            // If a matching session exists but is not connected, it is closed and a new one is
            // opened.
            if (activeSessionId != null) {
                SessionManager
                        .getInstance()
                        .disconnectTerminalSession(activeSessionId.intValue(), true);
                TerminalConnectionManager.startTerminalSession(context, connection);
            } else {
                TerminalConnectionManager.openLastActiveTerminalSession(context, connection);
            }
            callback.onResult(null);
        }
    }

    /**
     * Scans every active terminal connection for one with the same host id whose holder exists but
     * has a null or disconnected session; if several match, the last one found wins.
     */
    private Long findActiveSessionId(Host host) {
        Long activeSessionId = null;
        for (ActiveConnection activeConnection : SessionManager
                .getInstance()
                .getActiveTerminalConnection()) {
            //noinspection SuspiciousMethodCalls
            if (activeConnection.getHostId() != null && activeConnection.getHostId().equals(host.getId())) {
                ConnectionHolder connectionHolder = SessionManager
                        .getInstance()
                        .getTerminalConnectionHolder((int) activeConnection.getId());
                // A null holder is skipped, so a connection without a holder is never returned.
                if (connectionHolder != null && (connectionHolder.getSession() == null || !connectionHolder.getSession().isConnected())) {
                    activeSessionId = activeConnection.getId();
                }
            }
        }
        return activeSessionId;
    }

    /**
     * Hands the connection to the HostActionListener without touching sessions or the result
     * callback.
     */
    public void handleConnection(Connection connection) {
        connectionManager.onConnectionAction(connection);
    }
}
