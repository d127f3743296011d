/*
 * Maps a snippet row between a Cursor, ContentValues and a Parcel, adding title, expression and a
 * close-after-run flag to the sync columns of SyncableModel. There are two constructors besides
 * the cursor and Parcel ones. The first is for a new local snippet. The second also takes the
 * server id, status and updated_at from sync data, and leaves the local id at 0. The flag is
 * stored through ContentValues as a Boolean, read back as an int, and carried in a Parcel as one
 * byte. The Parcel constructor must mirror writeToParcel field by field.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of snippet: a titled script and whether its session closes after running it.
 */
public class SnippetDBModel extends SyncableModel implements Parcelable {

    public static final Parcelable.Creator<SnippetDBModel> CREATOR = new Parcelable.Creator<SnippetDBModel>() {
        @Override
        public SnippetDBModel createFromParcel(Parcel in) {
            return new SnippetDBModel(in);
        }

        @Override
        public SnippetDBModel[] newArray(int size) {
            return new SnippetDBModel[size];
        }
    };

    private String mTitle;
    private String mExpression;
    private boolean mCloseAfterRun;

    public SnippetDBModel(String title, String expression, boolean closeAfterRun) {
        mTitle = title;
        mExpression = expression;
        mCloseAfterRun = closeAfterRun;
    }

    /**
     * Sets id_on_server, updated_at and status through the base constructor, which takes them in
     * the order idOnServer, updatedAt, status. Note that this order differs from the one in this
     * constructor's own parameter list.
     */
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
        // Only a stored 1 reads as true; 0, NULL or any other number reads as false. This matches
        // the Boolean put below, which SQLite stores as 1 or 0.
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

    /**
     * Reads fields in the same order writeToParcel writes them; the flag is read back as nonzero
     * byte means true.
     */
    protected SnippetDBModel(Parcel in) {
        mIdInDatabase = in.readLong();
        mIdOnServer = (Long) in.readValue(Long.class.getClassLoader());
        mStatus = in.readInt();
        mUpdatedAtTime = in.readString();
        mIsShared = in.readByte() != 0;
        mTitle = in.readString();
        mExpression = in.readString();
        mCloseAfterRun = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mIdInDatabase);
        dest.writeValue(mIdOnServer);
        dest.writeInt(mStatus);
        dest.writeString(mUpdatedAtTime);
        dest.writeByte((byte) (mIsShared ? 1 : 0));
        dest.writeString(mTitle);
        dest.writeString(mExpression);
        // The flag travels as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (mCloseAfterRun ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
