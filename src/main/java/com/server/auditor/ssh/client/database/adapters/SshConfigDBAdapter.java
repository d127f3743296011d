package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

/**
 * getTable must return the same name as Table.SSH.CONFIG, or reads with external references use
 * the table and keep local ids.
 */
public class SshConfigDBAdapter extends DbAdapterAbstract<SshRemoteConfigDBModel> {

    public SshConfigDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "ssh_config";
    }

    @Override
    public SshRemoteConfigDBModel createItemFromCursor(Cursor cursor) {
        return new SshRemoteConfigDBModel(cursor);
    }

    /**
     * The cursor comes from the table's API view, which already gives the references as the
     * server's ids.
     */
    @Override
    public SshRemoteConfigDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new SshRemoteConfigDBModel(cursor);
    }

    /**
     * Marks every synced config as changed (status 1), so the next sync sends them all again.
     */
    public int markTableAsUpdateFailed() {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        // Only status 0 rows change. Deleted rows (status 2) keep their status, so sync still
        // deletes them on the server.
        return mContentResolver.update(getContentUri(), values, "status = ?", new String[]{"0"});
    }
}
