/*
 * Maps rows of the local_config table to LocalConfigDBModel, leaving all querying and writing to
 * the shared base adapter.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;

/**
 * Local shell configs; they stay on this device and are never synced.
 */
public class LocalConfigDBAdapter extends DbAdapterAbstract<LocalConfigDBModel> {

    public LocalConfigDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "local_config";
    }

    @Override
    public LocalConfigDBModel createItemFromCursor(Cursor cursor) {
        return new LocalConfigDBModel(cursor);
    }

    /**
     * These rows hold no references to other rows, so the sync read simply reuses the plain one.
     */
    @Override
    public LocalConfigDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }
}
