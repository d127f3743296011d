/*
 * Reuses all last-connection query and mapping logic unchanged, but points it at the
 * last_connection_cache table instead of last_connection.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;

public class LastConnectionCacheDBAdapter extends LastConnectionDBAdapter {
    public LastConnectionCacheDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "last_connection_cache";
    }
}
