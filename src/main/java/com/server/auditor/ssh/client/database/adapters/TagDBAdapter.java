package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.List;

public class TagDBAdapter extends DbAdapterAbstract<TagDBModel> {

    public TagDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "tags";
    }

    @Override
    public TagDBModel createItemFromCursor(Cursor cursor) {
        return new TagDBModel(cursor);
    }

    /**
     * Rows of this table point at no other synced rows, so this is the same as
     * createItemFromCursor.
     */
    @Override
    public TagDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }


    /**
     * The tag with this title, or null.
     */
    public TagDBModel getDBItemByLabel(String title) {
        // The title is bound as an argument, not pasted into the clause. Several tags with this
        // title give whichever one the query returns first.
        List<TagDBModel> items = getItemList("title = ?", new String[]{title});
        return items.isEmpty() ? null : items.get(0);
    }
}
