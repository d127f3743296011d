package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of snippet: a titled script and whether its session closes after running it.
 */
public class SnippetDBModel extends SyncableModel {

    private String mTitle;
    private String mExpression;
    private boolean mCloseAfterRun;

    public SnippetDBModel(String title, String expression, boolean closeAfterRun) {
        mTitle = title;
        mExpression = expression;
        mCloseAfterRun = closeAfterRun;
    }

    public SnippetDBModel(String title, String expression, boolean closeAfterRun, long idOnServer,
                          int status, String updatedAt) {
        super(idOnServer, updatedAt, status);
        mTitle = title;
        mExpression = expression;
        mCloseAfterRun = closeAfterRun;
    }

    public SnippetDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mExpression = cursor.getString(cursor.getColumnIndex("expression"));
        mCloseAfterRun = cursor.getInt(cursor.getColumnIndex("close_after_run")) == 1;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("title", mTitle);
        cv.put("expression", mExpression);
        cv.put("close_after_run", mCloseAfterRun);
        return cv;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getExpression() {
        return mExpression;
    }

    public boolean getCloseAfterRunDefault() {
        return mCloseAfterRun;
    }
}
