/*
 * Maps a proxy row to and from a Cursor and ContentValues, and also carries an Identity object
 * that is never stored. The identity_id column is nullable: a NULL in the column leaves
 * mIdentityId null, and toContentValues writes it back as NULL. The cursor constructor never fills
 * mIdentity, and toContentValues ignores it. Callers therefore set the Identity object separately,
 * and changing which identity the proxy uses also needs setIdentityId before saving.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.models.Identity;

/**
 * A row of proxy: its type name (see ProxyType), address, port and the identity it logs in with.
 */
public class ProxyDBModel extends SyncableModel {

    private String mType;
    private String mHost;
    private int mPort;
    private Long mIdentityId;
    /**
     * The identity behind identity_id, as the adapter read it; not stored by this row.
     */
    private Identity mIdentity;

    /**
     * A new proxy starts with no identity and with id_on_server -1 until it is uploaded.
     */
    public ProxyDBModel(String type, String host, int port) {
        mType = type;
        mHost = host;
        mPort = port;
    }

    public ProxyDBModel(Cursor cursor) {
        super(cursor);
        mType = cursor.getString(cursor.getColumnIndex("type"));
        mHost = cursor.getString(cursor.getColumnIndex("host"));
        mPort = cursor.getInt(cursor.getColumnIndex("port"));
        int identityId = cursor.getColumnIndex("identity_id");
        // Without this check a NULL identity_id would not stay null, so a proxy without an
        // identity would look as if it had one.
        if (!cursor.isNull(identityId)) {
            mIdentityId = cursor.getLong(identityId);
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("type", mType);
        cv.put("host", mHost);
        cv.put("port", mPort);
        cv.put("identity_id", mIdentityId);
        return cv;
    }

    public String getType() {
        return mType;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public Long getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(Long identityId) {
        mIdentityId = identityId;
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }
}
