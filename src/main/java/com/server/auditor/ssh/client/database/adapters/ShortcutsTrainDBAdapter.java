/*
 * Keeps shortcut train rows in the shortcut_trains table and overrides the two-argument
 * getItemList. Reads made through it, including the base class lookups by id and the not-deleted
 * list, therefore come back sorted by shortcut_order.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The shortcut bar's key groups, always read in their sort order.
 */
public class ShortcutsTrainDBAdapter extends DbAdapterAbstract<ShortcutsTrainDBModel> {

    public ShortcutsTrainDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "shortcut_trains";
    }

    @Override
    public ShortcutsTrainDBModel createItemFromCursor(Cursor cursor) {
        return new ShortcutsTrainDBModel(cursor);
    }

    @Override
    public ShortcutsTrainDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }

    @Override
    public List<ShortcutsTrainDBModel> getItemList(String whereClause, String[] whereArgs) {
        List<ShortcutsTrainDBModel> items = new ArrayList<>();
        // Sorting is ascending; the sync read in the base class runs its own query and is not
        // sorted here.
        Cursor cursor = mContentResolver.query(getContentUri(), null, whereClause, whereArgs, "shortcut_order asc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                items.add(createItemFromCursor(cursor));
            }
            cursor.close();
        }
        return items;
    }

    /**
     * The smallest sort order stored, 0 when there are no groups.
     */
    public double getMinOrder() {
        List<ShortcutsTrainDBModel> items = getItemList(null);
        // With no filter, deleted rows count too; orders 2.5, 1.0 and 3.0 come back as 1.0, 2.5,
        // 3.0, so the result is 1.0.
        return items.isEmpty() ? 0 : items.get(0).getOrder();
    }
}
