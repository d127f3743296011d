/*
 * Base class for every synced row: it holds the shared sync fields, reads them from a Cursor and
 * writes them into ContentValues. Subclasses call super(cursor) before reading their own columns,
 * and start from super.toContentValues() before adding theirs. There are three ways to build one.
 * The no-argument constructor is for a new local row. The second one takes server data (id,
 * updated_at, status). The third reads a cursor. toContentValues never writes _id, so an insert
 * lets the database assign it and an update does not change the key.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.callbacks.ContentValuesConvertible;
import com.server.auditor.ssh.client.callbacks.IdentifiableItem;

/**
 * A row that is synced with the server. Besides its own columns every synced table has _id,
 * id_on_server (-1 until uploaded), status (0 synced, 1 changed, 2 deleted), updated_at and
 * is_shared.
 */
public abstract class SyncableModel implements ContentValuesConvertible, IdentifiableItem {

    protected long mIdInDatabase;
    /**
     * Boxed so it can also hold null, through setIdOnServer(Long) or a Parcel. It starts at -1,
     * meaning not uploaded yet.
     */
    protected Long mIdOnServer = -1L;
    protected int mStatus;
    protected String mUpdatedAtTime;
    protected boolean mIsShared;

    protected SyncableModel() {
    }

    protected SyncableModel(long idOnServer, String updatedAtTime, int status) {
        mIdOnServer = idOnServer;
        mUpdatedAtTime = updatedAtTime;
        mStatus = status;
    }

    /**
     * Reads the sync columns; a missing or null id_on_server reads as -1.
     */
    protected SyncableModel(Cursor cursor) {
        // Unlike the columns below, _id is read with no presence check, so every cursor passed
        // here must include it.
        mIdInDatabase = cursor.getLong(cursor.getColumnIndex("_id"));
        int idOnServer = cursor.getColumnIndex("id_on_server");
        // Example: a cursor with only _id and title leaves id_on_server -1, status 0, updated_at
        // null and shared false.
        if (idOnServer != -1 && !cursor.isNull(idOnServer)) {
            mIdOnServer = cursor.getLong(idOnServer);
        }
        int status = cursor.getColumnIndex("status");
        if (status != -1) {
            mStatus = cursor.getInt(status);
        }
        int updatedAt = cursor.getColumnIndex("updated_at");
        if (updatedAt != -1) {
            mUpdatedAtTime = cursor.getString(updatedAt);
        }
        int shared = cursor.getColumnIndex("is_shared");
        if (shared != -1) {
            // Only 1 reads as shared; 0 or any other value reads as not shared.
            mIsShared = cursor.getInt(shared) == 1;
        }
    }

    /**
     * The sync columns; subclasses add their own to these.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // A null id_on_server is stored as SQL NULL, and the cursor constructor then reads it back
        // as -1.
        cv.put("id_on_server", mIdOnServer);
        cv.put("status", mStatus);
        cv.put("updated_at", mUpdatedAtTime);
        cv.put("is_shared", mIsShared);
        return cv;
    }

    @Override
    public long getIdInDatabase() {
        return mIdInDatabase;
    }

    @Override
    public void setIdInDatabase(long idInDatabase) {
        mIdInDatabase = idInDatabase;
    }

    @Override
    public Long getIdOnServer() {
        return mIdOnServer;
    }

    /**
     * Takes a primitive long, which is boxed into the field, so this overload cannot set null.
     */
    public void setIdOnServer(long idOnServer) {
        mIdOnServer = idOnServer;
    }

    /**
     * The boxed form, so Kotlin sees idOnServer as one property.
     */
    public void setIdOnServer(Long idOnServer) {
        mIdOnServer = idOnServer;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public void setStatus(int status) {
        mStatus = status;
    }

    public String getUpdatedAtTime() {
        return mUpdatedAtTime;
    }

    public void setUpdatedAtTime(String updatedAtTime) {
        mUpdatedAtTime = updatedAtTime;
    }

    public boolean isShared() {
        return mIsShared;
    }

    public void setShared(boolean shared) {
        mIsShared = shared;
    }
}
