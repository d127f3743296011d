/*
 * Maps a link row between a snippet and a host, both given by their local ids, on top of the sync
 * columns of SyncableModel. The two-argument constructor is for a new local link. The
 * five-argument one also carries the server id, updated_at and status. The setters change which
 * snippet or host the link points to before it is written through toContentValues.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of snippet_host: a host a snippet runs on by default.
 */
public class SnippetHostDBModel extends SyncableModel {

    private long mSnippetId;
    private long mHostId;

    public SnippetHostDBModel(long snippetId, long hostId) {
        mSnippetId = snippetId;
        mHostId = hostId;
    }

    /**
     * Passes the sync values on to the base constructor, which takes them as idOnServer,
     * updatedAt, status; the local id stays 0.
     */
    public SnippetHostDBModel(long snippetId, long hostId, long idOnServer, String updatedAt, int status) {
        super(idOnServer, updatedAt, status);
        mSnippetId = snippetId;
        mHostId = hostId;
    }

    public SnippetHostDBModel(Cursor cursor) {
        super(cursor);
        // Both ids are read into primitive longs without a null check, so this mapping always
        // treats the row as having a snippet and a host.
        mSnippetId = cursor.getLong(cursor.getColumnIndex("snippet_id"));
        mHostId = cursor.getLong(cursor.getColumnIndex("host_id"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("snippet_id", mSnippetId);
        cv.put("host_id", mHostId);
        return cv;
    }

    public long getSnippetId() {
        return mSnippetId;
    }

    public void setSnippetId(long snippetId) {
        mSnippetId = snippetId;
    }

    public long getHostId() {
        return mHostId;
    }

    public void setHostId(long hostId) {
        mHostId = hostId;
    }
}
