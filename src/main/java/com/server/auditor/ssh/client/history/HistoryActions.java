/*
 * Carries out the actions a user picks on history entries. These are opening a terminal session
 * for a connection, passing an entry to the host action callbacks, and deleting entries by local
 * id. After a batch delete it posts a HistoryUpdatedEvent so screens that listen reload, then
 * starts a history sync. The context and callbacks are fixed at construction. HistoryFragment
 * receives an instance through setActions and calls into it from item taps and its contextual
 * menu.
 */
package com.server.auditor.ssh.client.history;

import android.content.Context;

import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.HostActionListener;
import com.server.auditor.ssh.client.callbacks.IdSelectionListener;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.EventBusHolder;

public class HistoryActions implements IdSelectionListener {

    public interface Listener {
    }

    private final Context context;
    private final HostActionListener callbacks;

    
    public HistoryActions(Context context,
                          HostActionListener callbacks,
                          Listener missingSSHKeyListener) {
        this.context = context;
        this.callbacks = callbacks;
    }

    private void checkSshKey(final Connection host) {
        final SshProperties sshProperties = host.getSshProperties();
        final LocalProperties localProperties = host.getLocalProperties();
        if ((localProperties == null || localProperties.getLocalPath() == null) && sshProperties != null) {
            sshProperties.getSshKey();
        }
    }

    /**
     * Passes the host to the callbacks' onConnectionRemoved. The fragment's add-to-host menu item
     * reaches this method.
     */
    public void connect(Connection host) {
        callbacks.onConnectionRemoved(host);
    }
    
    public void openTerminal(Connection host) {
        // Starts the session with the context given at construction.
        TerminalConnectionManager.startTerminalSession(context, host);
    }

    private void deleteHost(long localId) {
        AdapterRegistry.getInstance().getHistoryApiAdapter().deleteItemByLocalId(localId);
    }

    /**
     * Deletes each id in turn, then posts one event and starts one sync for the whole batch. An
     * empty array still posts the event and starts a sync.
     */
    @Override
    public void onIdsSelected(long[] ids) {
        for (long localId : ids) {
            deleteHost(localId);
        }
        EventBusHolder.getEventBus().post(new HistoryUpdatedEvent());
        AdapterRegistry.getInstance().getSyncServiceHelper().startHistorySync(null, null);
    }

    @Override
    public void onIdSelected(long id) {

    }

    /**
     * The cast requires every connection passed here to be a UsedHost; any other type throws
     * ClassCastException.
     */
    public void onConnectionSelected(Connection item, long id) {
        callbacks.onUsedHostAction((UsedHost) item);

        checkSshKey(item);
    }

}
