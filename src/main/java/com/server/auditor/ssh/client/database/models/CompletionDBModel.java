/*
 * Moves one completion_dictionary row between a cursor and ContentValues, reading _id itself
 * because it has no syncing base class. equals and hashCode look only at the command, so rows that
 * differ in id, counter or date still count as one entry in a set or map.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.callbacks.ContentValuesConvertible;

/**
 * A row of completion_dictionary: a command typed in a terminal, how often, and when it was last
 * stored (milliseconds). Two models are equal when their commands are.
 */
public class CompletionDBModel implements ContentValuesConvertible {

    private long mId;
    private String mCommand;
    private Integer mUseCounter;
    private long mUpdated;

    /**
     * Leaves the counter null and the id 0; unless setUseCounter is called first, toContentValues
     * writes NULL for use_counter.
     */
    public CompletionDBModel(String command, long updated) {
        mCommand = command;
        mUpdated = updated;
    }

    public CompletionDBModel(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mCommand = cursor.getString(cursor.getColumnIndex("command"));
        mUseCounter = cursor.getInt(cursor.getColumnIndex("use_counter"));
        mUpdated = cursor.getLong(cursor.getColumnIndex("updated_at"));
    }

    @Override
    public ContentValues toContentValues() {
        // mId is not written, so these values never set or change _id.
        ContentValues cv = new ContentValues();
        cv.put("command", mCommand);
        cv.put("use_counter", mUseCounter);
        cv.put("updated_at", mUpdated);
        return cv;
    }

    public long getId() {
        return mId;
    }

    public String getCommand() {
        return mCommand;
    }

    public Integer getUseCounter() {
        return mUseCounter;
    }

    public void setUseCounter(Integer useCounter) {
        mUseCounter = useCounter;
    }

    public void setUpdated(long updated) {
        mUpdated = updated;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompletionDBModel && TextUtils.equals(mCommand, ((CompletionDBModel) other).mCommand);
    }

    @Override
    public int hashCode() {
        // A null command hashes to 0, which agrees with TextUtils.equals treating two null
        // commands as equal.
        return mCommand != null ? mCommand.hashCode() : 0;
    }
}
