package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.Identity;

/**
 * A row of identity: a username with a password and/or a key (by its ssh_key row). A visible
 * identity is one the user saved by name; a hidden one belongs to one config.
 */
public class IdentityDBModel extends SyncableModel {

    private String mTitle;
    private String mUsername;
    private String mPassword;
    private Long mSshKeyId;
    private boolean mIsVisible;

    public IdentityDBModel() {
    }

    public IdentityDBModel(String username, String password, String title, boolean isVisible) {
        mUsername = username;
        mPassword = password;
        mTitle = title;
        mIsVisible = isVisible;
    }

    public IdentityDBModel(String username, String password, String title, Long sshKeyId, boolean isVisible) {
        this(username, password, title, isVisible);
        mSshKeyId = sshKeyId;
    }

    public IdentityDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mUsername = cursor.getString(cursor.getColumnIndex("username"));
        mPassword = cursor.getString(cursor.getColumnIndex("password"));
        int sshKeyId = cursor.getColumnIndex("ssh_key_id");
        if (!cursor.isNull(sshKeyId)) {
            mSshKeyId = cursor.getLong(sshKeyId);
        }
        mIsVisible = cursor.getInt(cursor.getColumnIndex("is_visible")) == 1;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("title", mTitle);
        cv.put("username", mUsername);
        cv.put("password", mPassword);
        cv.put("ssh_key_id", mSshKeyId);
        cv.put("is_visible", mIsVisible);
        return cv;
    }

    /**
     * The identity with its key read from ssh_key; a key id without a row gives no key.
     */
    public Identity convertToIdentity() {
        SshKeyDBModel sshKey = mSshKeyId != null
                ? AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemByLocalId(mSshKeyId) : null;
        return new Identity(mTitle, mUsername, mPassword, sshKey, mIdInDatabase, mIsVisible);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public Long getSshKeyId() {
        return mSshKeyId;
    }

    public void setSshKeyId(Long sshKeyId) {
        mSshKeyId = sshKeyId;
    }

    public boolean isVisible() {
        return mIsVisible;
    }
}
