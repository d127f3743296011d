/*
 * Maps telnet_config rows to TelnetRemoteConfigDBModel objects for the base adapter, which reads
 * the table named by getTable. The plain factory returns the row as stored, while the
 * external-reference factory also rewrites the identity reference.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;

public class TelnetConfigDBAdapter extends DbAdapterAbstract<TelnetRemoteConfigDBModel> {

    public TelnetConfigDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "telnet_config";
    }

    @Override
    public TelnetRemoteConfigDBModel createItemFromCursor(Cursor cursor) {
        return new TelnetRemoteConfigDBModel(cursor);
    }

    @Override
    public TelnetRemoteConfigDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        TelnetRemoteConfigDBModel item = new TelnetRemoteConfigDBModel(cursor);
        // The stored identity id is replaced by whatever toRemoteId returns for it from the
        // identity adapter, which comes from the AdapterRegistry singleton.
        item.setIdentityId(toRemoteId(AdapterRegistry.getInstance().getIdentityDBAdapter(), item.getIdentityId()));
        return item;
    }
}
