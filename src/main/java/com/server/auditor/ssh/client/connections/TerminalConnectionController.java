/*
 * Links the connection list's actions to the session layer and the host action listener. Starting
 * a session and disconnecting one or many sessions go through the session manager and then post a
 * SessionFlag event on the shared event bus, so subscribers learn that sessions changed. Opening
 * an already active session posts nothing. Connection selection and activation are passed straight
 * to the host listener.
 */
package com.server.auditor.ssh.client.connections;

import android.content.Context;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.callbacks.HostActionListener;
import com.server.auditor.ssh.client.callbacks.IdSelectionListener;
import com.server.auditor.ssh.client.session.model.SessionFlag;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.EventBusHolder;

public class TerminalConnectionController implements IdSelectionListener {

    private final HostActionListener listener;
    private final Context context;

    public TerminalConnectionController(Context context, HostActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void disconnectSession(long terminalSessionId) {
        // The long id is cast to int for the session manager, so an id outside int range wraps to
        // another value.
        SessionManager.getInstance().disconnectTerminalSession((int) terminalSessionId, true);
    }

    @Override
    public void onIdSelected(long terminalSessionId) {
        disconnectSession(terminalSessionId);
        EventBusHolder.getEventBus().post(new SessionFlag());
    }

    public void startSession(Connection connection) {
        TerminalConnectionManager.startTerminalSession(context, connection);
        EventBusHolder.getEventBus().post(new SessionFlag());
    }

    @Override
    public void onIdsSelected(long[] terminalSessionsId) {
        // Each id is disconnected first, and a single SessionFlag follows the loop rather than one
        // per id; an empty array still posts one event.
        for (long id : terminalSessionsId) {
            disconnectSession(id);
        }
        EventBusHolder.getEventBus().post(new SessionFlag());
    }

    public void onConnectionSelected(Connection connection) {
        listener.onConnectionAction(connection);
    }

    /**
     * Only the session id is used to open the session; the connection argument is not read.
     */
    public void openActiveSession(Connection connection, long terminalSessionId) {
        TerminalConnectionManager.openActiveTerminalSession(context, (int) terminalSessionId);
    }

    /**
     * Forwards the connection to the listener's onConnectionRemoved callback.
     */
    public void onConnectionActivated(Connection connection) {
        listener.onConnectionRemoved(connection);
    }
}
