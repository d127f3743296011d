package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.server.auditor.ssh.client.callbacks.ContentValuesConvertible;
import com.server.auditor.ssh.client.database.SAContentProvider;
import com.server.auditor.ssh.client.database.Table;
import com.server.auditor.ssh.client.database.View;
import com.server.auditor.ssh.client.database.models.SyncableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes one table through the app's content provider. Rows with status 2 are deleted
 * ones kept until sync tells the server.
 */
public abstract class DbAdapterAbstract<T extends ContentValuesConvertible> implements AdapterInterface<T> {

    /**
     * Tables whose references to other rows an API view gives as the server's ids.
     */
    private static final Map<String, String> API_VIEWS = new HashMap<>();

    static {
        // Keys must equal what an adapter's getTable returns. A table missing here is read from
        // the table itself, so its adapter must convert ids in
        // createItemFromCursorWithExternalReferences.
        API_VIEWS.put(Table.HOSTS, View.HOST_API);
        API_VIEWS.put(Table.GROUP, View.GROUP_API);
        API_VIEWS.put(Table.TAG_HOST, View.TAG_HOST_API);
        API_VIEWS.put(Table.SNIPPET_HOST, View.SNIPPET_HOST_API);
        API_VIEWS.put(Table.SSH.CONFIG, View.CONFIG_API);
    }

    protected final ContentResolver mContentResolver;

    public DbAdapterAbstract(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    protected abstract String getTable();

    public abstract T createItemFromCursor(Cursor cursor);

    /**
     * The item with its references to other rows given as the server's ids.
     */
    public abstract T createItemFromCursorWithExternalReferences(Cursor cursor);

    public Uri getContentUri() {
        return getViewContentUri(getTable());
    }

    public Uri getViewContentUri(String view) {
        return Uri.parse("content://" + SAContentProvider.AUTHORITY + "/" + view);
    }

    /**
     * Inserts the item; returns its new local id, or null when the insert failed.
     */
    public Long add(T item) {
        Uri uri = mContentResolver.insert(getContentUri(), toRow(item));
        // The provider's URI ends in the new row id, which parseId reads.
        return uri != null ? ContentUris.parseId(uri) : null;
    }

    /**
     * The row written for an item; adapters whose tables keep secrets encrypt them here.
     */
    protected ContentValues toRow(ContentValuesConvertible item) {
        return item.toContentValues();
    }

    /**
     * Values go in as given, without toRow, so nothing is encrypted here.
     */
    public int bulkInsert(ContentValues[] values) {
        return mContentResolver.bulkInsert(getContentUri(), values);
    }

    public T getItemByLocalId(long id) {
        List<T> items = getItemList("_id = ?", new String[]{String.valueOf(id)});
        return items.isEmpty() ? null : items.get(0);
    }

    public T getItemByRemoteId(long remoteId) {
        List<T> items = getItemList("id_on_server = ?", new String[]{String.valueOf(remoteId)});
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public List<T> getItemList(String whereClause) {
        return getItemList(whereClause, null);
    }

    public List<T> getItemList(String whereClause, String[] whereArgs) {
        return readItems(getContentUri(), whereClause, whereArgs, false);
    }

    /**
     * Read from the table's API view where it has one, else from the table.
     */
    @Override
    public List<T> getItemListWithExternalReferences(String whereClause) {
        String view = API_VIEWS.get(getTable());
        return readItems(view != null ? getViewContentUri(view) : getContentUri(), whereClause, null, true);
    }

    public List<T> getItemListWhichNotDeleted() {
        return getItemList("status != ?", new String[]{"2"});
    }

    private List<T> readItems(Uri uri, String whereClause, String[] whereArgs, boolean externalReferences) {
        List<T> items = new ArrayList<>();
        // A null cursor from the provider gives an empty list, not an error.
        Cursor cursor = mContentResolver.query(uri, null, whereClause, whereArgs, null);
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                items.add(externalReferences ? createItemFromCursorWithExternalReferences(cursor)
                        : createItemFromCursor(cursor));
            }
        } finally {
            // Closed even when building an item throws.
            cursor.close();
        }
        return items;
    }

    public int getItemCount(String whereClause) {
        // Only _id is asked for because only the row count is used.
        Cursor cursor = mContentResolver.query(getContentUri(), new String[]{"_id"}, whereClause, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the number of rows changed (0 or 1).
     */
    public int editByLocalId(long id, ContentValuesConvertible item) {
        return editByLocalId(id, toRow(item));
    }

    /**
     * Written as given, without toRow.
     */
    public int editByLocalId(long id, ContentValues values) {
        return mContentResolver.update(getContentUri(), values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Updates the row holding that server id; an item new from the server, held by no row yet,
     * is inserted.
     */
    public int editByRemoteId(long remoteId, ContentValuesConvertible item) {
        ContentValues row = toRow(item);
        // Zero rows updated means no local row holds this server id yet.
        int updated = mContentResolver.update(getContentUri(), row, "id_on_server = ?",
                new String[]{String.valueOf(remoteId)});
        // A failed insert returns 0, the same as no change.
        if (updated == 0 && mContentResolver.insert(getContentUri(), row) != null) {
            return 1;
        }
        return updated;
    }

    /**
     * Deletes the rows matching the where clause, all rows for null.
     */
    public int remove(String whereClause) {
        // Null deletes every row. Rows are removed outright, not marked with status 2.
        return mContentResolver.delete(getContentUri(), whereClause, null);
    }

    public int removeItemByLocalId(long id) {
        return mContentResolver.delete(getContentUri(), "_id = ?", new String[]{String.valueOf(id)});
    }

    public int removeItemByRemoteId(long remoteId) {
        return mContentResolver.delete(getContentUri(), "id_on_server = ?", new String[]{String.valueOf(remoteId)});
    }

    /**
     * Server ids of the rows deleted here, which sync still has to delete on the server.
     */
    public List<Long> getDeletedRemoteId() {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = mContentResolver.query(getContentUri(), new String[]{"id_on_server"},
                "status = ? AND id_on_server != ?", new String[]{"2", "-1"}, null);
        if (cursor == null) {
            return ids;
        }
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * The server's id of the row that a reference points to, so the server can resolve it; the
     * local id when that row is not synced yet (or missing).
     */
    public static Long toRemoteId(DbAdapterAbstract<? extends SyncableModel> adapter, Long localId) {
        if (localId == null) {
            return null;
        }
        SyncableModel referenced = adapter.getItemByLocalId(localId);
        // Null and -1 both mean not synced. Falling back to the local id keeps the reference from
        // being lost.
        if (referenced == null || referenced.getIdOnServer() == null || referenced.getIdOnServer() == -1L) {
            return localId;
        }
        return referenced.getIdOnServer();
    }
}
