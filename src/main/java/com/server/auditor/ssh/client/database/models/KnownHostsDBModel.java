package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * A row of known_hosts, as in an OpenSSH known_hosts file: host name, public key, optional marker
 * and comment.
 */
public class KnownHostsDBModel extends SyncableModel {

    private String mHostname;
    private String mPublicKey;
    private String mMarker;
    private String mComment;

    /**
     * A host key the user accepted while connecting, without marker or comment.
     */
    public KnownHostsDBModel(String hostname, String publicKey) {
        // Marker and comment stay null and are written as NULL.
        mHostname = hostname;
        mPublicKey = publicKey;
    }

    public KnownHostsDBModel(Cursor cursor) {
        super(cursor);
        mHostname = cursor.getString(cursor.getColumnIndex("host"));
        // Unlike the other columns, this column name is camel case, and it must be spelled as the
        // table has it.
        mPublicKey = cursor.getString(cursor.getColumnIndex("publicKey"));
        mMarker = cursor.getString(cursor.getColumnIndex("marker"));
        mComment = cursor.getString(cursor.getColumnIndex("comment"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("host", mHostname);
        cv.put("publicKey", mPublicKey);
        cv.put("marker", mMarker);
        cv.put("comment", mComment);
        return cv;
    }

    public String getHostname() {
        return mHostname;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getMarker() {
        return mMarker;
    }

    public String getComment() {
        return mComment;
    }

    /**
     * The same entry: same host name and key, whatever the row.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KnownHostsDBModel)) {
            return false;
        }
        KnownHostsDBModel model = (KnownHostsDBModel) other;
        return TextUtils.equals(mHostname, model.mHostname) && TextUtils.equals(mPublicKey, model.mPublicKey);
    }

    @Override
    public int hashCode() {
        // This is built from the same two fields as equals, so equal entries hash alike. For
        // example, host hash h and key hash k give h * 31 + k, and a null field counts as 0.
        return (mHostname != null ? mHostname.hashCode() : 0) * 31 + (mPublicKey != null ? mPublicKey.hashCode() : 0);
    }
}
