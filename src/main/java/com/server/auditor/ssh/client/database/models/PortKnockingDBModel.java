/*
 * Maps one port-knocking row between a database Cursor, ContentValues for writing, and a Parcel
 * for passing between Android components. The sync columns are handled by SyncableModel, and this
 * class adds title, expression and host_id on top. The cursor constructor and toContentValues use
 * the same column names, so a row that is read and written back keeps its values. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, including the
 * inherited sync fields; if the two drift apart, values land in the wrong fields.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of port_knockings: a titled knock sequence, optionally bound to one host.
 */
public class PortKnockingDBModel extends SyncableModel implements Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel, which it does through the protected
     * Parcel constructor below.
     */
    public static final Parcelable.Creator<PortKnockingDBModel> CREATOR = new Parcelable.Creator<PortKnockingDBModel>() {
        @Override
        public PortKnockingDBModel createFromParcel(Parcel in) {
            return new PortKnockingDBModel(in);
        }

        @Override
        public PortKnockingDBModel[] newArray(int size) {
            return new PortKnockingDBModel[size];
        }
    };

    private String mTitle;
    private String mExpression;
    private Long mHostId;

    /**
     * Built before the first insert, so the inherited sync fields keep their defaults: _id 0,
     * id_on_server -1 and status 0.
     */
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
        // A NULL host_id leaves mHostId null, so the row stays unbound instead of taking whatever
        // getLong returns for NULL.
        if (!cursor.isNull(hostId)) {
            mHostId = cursor.getLong(hostId);
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("title", mTitle);
        cv.put("expression", mExpression);
        // A null mHostId is stored as SQL NULL, which keeps an unbound sequence unbound on the
        // next read.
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

    /**
     * Reads in the same order writeToParcel writes: first the five sync fields, then title,
     * expression and host id.
     */
    protected PortKnockingDBModel(Parcel in) {
        mIdInDatabase = in.readLong();
        // readValue pairs with writeValue, which also carries null, so a null id_on_server or host
        // id survives the trip unchanged.
        mIdOnServer = (Long) in.readValue(Long.class.getClassLoader());
        mStatus = in.readInt();
        mUpdatedAtTime = in.readString();
        mIsShared = in.readByte() != 0;
        mTitle = in.readString();
        mExpression = in.readString();
        mHostId = (Long) in.readValue(Long.class.getClassLoader());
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
        dest.writeValue(mHostId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
