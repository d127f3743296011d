/*
 * Forwards open requests from the known-hosts screen to a Callback2 listener, and deletes known
 * hosts by local id. Each id is looked up as a database model and handed to the API adapter for
 * deletion; only after the whole batch is the listener told that the data changed, and then a full
 * sync is started. Both adapters are taken from the AdapterRegistry singleton once, at
 * construction.
 */
package com.server.auditor.ssh.client.knownhosts;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.synchronization.api.adapters.KnownHostsApiAdapter;

public class KnownHostsController {
    private final Callback2 listener;

    private KnownHostsDBAdapter knownHostsDbAdapter;

    private KnownHostsApiAdapter knownHostsApiAdapter;

    public KnownHostsController(Callback2 listener) {
        this.listener = listener;

        knownHostsDbAdapter = AdapterRegistry.getInstance().getKnownHostsDBAdapter();
        knownHostsApiAdapter = AdapterRegistry.getInstance().getKnownHostsApiAdapter();
    }

    public void openConnection(Connection identity){
        listener.onConnectionOpened(identity);
    }

    public void openKnownHost(KnownHost knownHost){
        listener.onHostOpened(knownHost);
    }

    /**
     * An empty array deletes nothing, but onDataChanged is still called and a full sync still
     * starts.
     */
    public void deleteByIds(long[]idx) {
        for(long id : idx){
            KnownHostsDBModel dbModel = knownHostsDbAdapter.getItemByLocalId(id);
            knownHostsApiAdapter.deleteItem(dbModel);
        }
        listener.onDataChanged();
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }


    public interface Callback2 {
        void onDataChanged();
        void onHostOpened(KnownHost knownHost);
        void onConnectionOpened(Connection connection);
    }
}
