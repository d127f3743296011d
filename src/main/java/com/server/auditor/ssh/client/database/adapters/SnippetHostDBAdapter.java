package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;

/**
 * getTable must return the same name as Table.SNIPPET_HOST, or reads with external references fall
 * back to the table and give local ids.
 */
public class SnippetHostDBAdapter extends DbAdapterAbstract<SnippetHostDBModel> {

    public SnippetHostDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "snippet_host";
    }

    @Override
    public SnippetHostDBModel createItemFromCursor(Cursor cursor) {
        return new SnippetHostDBModel(cursor);
    }

    /**
     * The cursor comes from the table's API view, which already gives the references as the
     * server's ids.
     */
    @Override
    public SnippetHostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new SnippetHostDBModel(cursor);
    }
}
