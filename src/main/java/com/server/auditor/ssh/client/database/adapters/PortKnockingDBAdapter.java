/*
 * Maps port_knockings rows to PortKnockingDBModel objects and offers a second mapping that
 * rewrites the host reference. That variant looks up the linked host through the shared adapter
 * registry and replaces the local host id with the host's server id.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnockingDBAdapter extends DbAdapterAbstract<PortKnockingDBModel> {

    public static final String TABLE = "port_knockings";

    public PortKnockingDBAdapter (ContentResolver contentResolver){
        super(contentResolver);
    }


    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public PortKnockingDBModel createItemFromCursor(Cursor cursor) {
        return new PortKnockingDBModel(cursor);
    }

    @Override
    public PortKnockingDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        PortKnockingDBModel item = new PortKnockingDBModel(cursor);
        // A null host id means no host is linked, so no lookup is made and the item is returned as
        // read.
        if (item.getHostId() != null) {
            HostsDBAdapter hostsAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
            HostDBModel host = (HostDBModel) hostsAdapter.getItemByLocalId(item.getHostId());
            // -1 means the host has not been synced to the server yet
            if (host != null && host.getIdOnServer() != -1L){
                // Example: local host id 5 whose host has server id 42 becomes 42. It stays 5 when
                // the host is not found or its server id is -1.
                item.setHostId(host.getIdOnServer());
            }
        }
        return item;
    }
}
