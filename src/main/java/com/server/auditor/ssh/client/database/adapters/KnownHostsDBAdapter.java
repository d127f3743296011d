package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.KnownHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KnownHostsDBAdapter extends DbAdapterAbstract<KnownHostsDBModel> {

    public KnownHostsDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "known_hosts";
    }

    @Override
    public KnownHostsDBModel createItemFromCursor(Cursor cursor) {
        return new KnownHostsDBModel(cursor);
    }

    /**
     * Rows of this table point at no other synced rows, so this is the same as
     * createItemFromCursor.
     */
    @Override
    public KnownHostsDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }

    /**
     * Every row, deleted ones included.
     */
    public List<KnownHostsDBModel> getAllItems() {
        return getItemList(null);
    }

    /**
     * The known hosts that are not deleted, each marked when a stored host has its address (the
     * part before any ":port", without IPv6 brackets).
     */
    public List<KnownHost> getKnownHostsItems() {
        Set<String> addresses = new HashSet<>();
        // Addresses come from host rows that are not deleted, read once into a set for lookup.
        Cursor hosts = mContentResolver.query(getViewContentUri("hosts"), new String[]{"address"},
                "status != ?", new String[]{"2"}, null);
        if (hosts != null) {
            while (hosts.moveToNext()) {
                addresses.add(hosts.getString(0));
            }
            hosts.close();
        }
        List<KnownHost> items = new ArrayList<>();
        for (KnownHostsDBModel model : getItemListWhichNotDeleted()) {
            String address = model.getHostname() != null
                    ? model.getHostname().replaceFirst("^\\[(.*)\\].*$|^([^:]*):[^:]*$", "$1$2") : null;
            items.add(new KnownHost(model.getIdInDatabase(), model.getHostname(), model.getPublicKey(),
                    addresses.contains(address)));
        }
        return items;
    }
}
