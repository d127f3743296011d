package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.TagHostDBModel;

import java.util.List;

public class TagHostDBAdapter extends DbAdapterAbstract<TagHostDBModel> {

    public TagHostDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "tag_host";
    }

    @Override
    public TagHostDBModel createItemFromCursor(Cursor cursor) {
        return new TagHostDBModel(cursor);
    }

    /**
     * The cursor comes from the table's API view, which already gives the references as the
     * server's ids.
     */
    @Override
    public TagHostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new TagHostDBModel(cursor);
    }

    /**
     * The first row matching the where clause, or null.
     */
    public TagHostDBModel getItem(String whereClause) {
        // With several matches, this is whichever row the query returns first.
        List<TagHostDBModel> items = getItemList(whereClause);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Sets the status of every row matching the where clause.
     */
    public int setStatus(String whereClause, int status) {
        // Only the status column is written. Every other column of the matched rows is left as it
        // is.
        ContentValues values = new ContentValues();
        values.put("status", status);
        // No selection arguments are passed, so the where clause must hold its values inline. The
        // result is the number of rows updated.
        return mContentResolver.update(getContentUri(), values, whereClause, null);
    }
}
