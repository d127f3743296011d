/*
 * Maps tag rows: only the title is stored, besides the sync columns of SyncableModel. mSelected
 * holds editor state that the cursor constructor never reads and toContentValues never writes, so
 * it starts false for every tag loaded from the database. Tags compare by title without regard to
 * case.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of tags. Whether the tag is picked in an editor is kept here too, but not stored.
 */
public class TagDBModel extends SyncableModel implements Comparable<TagDBModel> {

    private String mTitle;
    private boolean mSelected;

    public TagDBModel(String title) {
        mTitle = title;
    }

    /**
     * Passes the sync values to the base constructor, which takes them as idOnServer, updatedAt,
     * status; the local id stays 0.
     */
    public TagDBModel(String title, String updatedAt, long idOnServer, int status) {
        super(idOnServer, updatedAt, status);
        mTitle = title;
    }

    public TagDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("title", mTitle);
        return cv;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * Tags sort by title.
     */
    @Override
    public int compareTo(TagDBModel other) {
        // Case is ignored: "alpha" sorts before "Beta", and "web" compares equal to "Web",
        // returning 0. A null title on either side throws NullPointerException.
        return mTitle.compareToIgnoreCase(other.mTitle);
    }
}
