package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of port_knockings: a titled knock sequence, optionally bound to one host.
 */
public class PortKnockingDBModel extends SyncableModel {

    private String mTitle;
    private String mExpression;
    private Long mHostId;

    public PortKnockingDBModel(String title, String expression, Long hostId) {
        mTitle = title;
        mExpression = expression;
        mHostId = hostId;
    }

    public PortKnockingDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mExpression = cursor.getString(cursor.getColumnIndex("expression"));
        int hostId = cursor.getColumnIndex("host_id");
        if (!cursor.isNull(hostId)) {
            mHostId = cursor.getLong(hostId);
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("title", mTitle);
        cv.put("expression", mExpression);
        cv.put("host_id", mHostId);
        return cv;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getExpression() {
        return mExpression;
    }

    public Long getHostId() {
        return mHostId;
    }

    public void setHostId(Long hostId) {
        mHostId = hostId;
    }
}
