/*
 * Maps proxy rows to ProxyDBModel. Plain reads attach the login identity from IdentityDBAdapter,
 * while sync reads only swap the identity id for its server id.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;

public class ProxyDBAdapter extends DbAdapterAbstract<ProxyDBModel> {

    public ProxyDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "proxy";
    }

    /**
     * The proxy with the identity it logs in with.
     */
    @Override
    public ProxyDBModel createItemFromCursor(Cursor cursor) {
        ProxyDBModel item = new ProxyDBModel(cursor);
        if (item.getIdentityId() != null) {
            // getApplicationModel returns null when no identity row has that id, so the proxy is
            // then left with no identity.
            item.setIdentity(AdapterRegistry.getInstance().getIdentityDBAdapter().getApplicationModel(item.getIdentityId()));
        }
        return item;
    }

    @Override
    public ProxyDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // No identity is loaded here, because the sync payload needs only the id.
        ProxyDBModel item = new ProxyDBModel(cursor);
        item.setIdentityId(toRemoteId(AdapterRegistry.getInstance().getIdentityDBAdapter(), item.getIdentityId()));
        return item;
    }
}
