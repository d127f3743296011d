/*
 * Maps a link row that puts one tag on one host, using their local ids, on top of the sync columns
 * of SyncableModel. The two-argument constructor is for a new local link. The five-argument one
 * also carries the server id, updated_at and status. The setters change the linked ids before
 * toContentValues writes them.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of tag_host: one tag put on one host.
 */
public class TagHostDBModel extends SyncableModel {

    private long mTagId;
    private long mHostId;

    public TagHostDBModel(long tagId, long hostId) {
        mTagId = tagId;
        mHostId = hostId;
    }

    /**
     * Passes the sync values to the base constructor, which takes them as idOnServer, updatedAt,
     * status.
     */
    public TagHostDBModel(long tagId, long hostId, long idOnServer, String updatedAt, int status) {
        super(idOnServer, updatedAt, status);
        mTagId = tagId;
        mHostId = hostId;
    }

    public TagHostDBModel(Cursor cursor) {
        super(cursor);
        // Both ids are read into primitive longs with no null check, so every link row is treated
        // as having a tag and a host.
        mTagId = cursor.getLong(cursor.getColumnIndex("tag_id"));
        mHostId = cursor.getLong(cursor.getColumnIndex("host_id"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("tag_id", mTagId);
        cv.put("host_id", mHostId);
        return cv;
    }

    public long getTagId() {
        return mTagId;
    }

    public void setTagId(long tagId) {
        mTagId = tagId;
    }

    public long getHostId() {
        return mHostId;
    }

    public void setHostId(long hostId) {
        mHostId = hostId;
    }
}
