package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Snippet has no API view, so reads with external references go to the table itself.
 */
public class SnippetDBAdapter extends DbAdapterAbstract<SnippetDBModel> {

    public SnippetDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "snippet";
    }

    @Override
    public SnippetDBModel createItemFromCursor(Cursor cursor) {
        return new SnippetDBModel(cursor);
    }

    /**
     * Rows of this table point at no other synced rows, so this is the same as
     * createItemFromCursor.
     */
    @Override
    public SnippetDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }

    /**
     * Every snippet that is not deleted, as list items.
     */
    public List<SnippetItem> getAllSnippetItems() {
        List<SnippetItem> items = new ArrayList<>();
        // Deleted snippets (status 2) stay in the table until sync reports them, so they are
        // filtered out here.
        for (SnippetDBModel model : getItemListWhichNotDeleted()) {
            items.add(new SnippetItem(model));
        }
        return items;
    }
}
