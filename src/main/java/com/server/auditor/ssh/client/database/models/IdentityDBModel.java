package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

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
    /**
     * The key behind ssh_key_id, as the adapter read it; not stored by this row.
     */
    private SshKeyDBModel mSshKey;

    /**
     * Every field stays null or false until it is set.
     */
    public IdentityDBModel() {
    }

    /**
     * This builds an identity without a key, so ssh_key_id is written as NULL.
     */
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
        // A NULL ssh_key_id leaves the key id null rather than reading a number.
        int sshKeyId = cursor.getColumnIndex("ssh_key_id");
        if (!cursor.isNull(sshKeyId)) {
            mSshKeyId = cursor.getLong(sshKeyId);
        }
        // Only a stored 1 counts as visible; any other value, and NULL, reads as hidden.
        mIsVisible = cursor.getInt(cursor.getColumnIndex("is_visible")) == 1;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("title", mTitle);
        cv.put("username", mUsername);
        cv.put("password", mPassword);
        cv.put("ssh_key_id", mSshKeyId);
        // SQLite stores the boolean as 1 or 0, which matches the "== 1" read above.
        cv.put("is_visible", mIsVisible);
        return cv;
    }

    /**
     * The identity with the key its row was read with.
     */
    public Identity convertToIdentity() {
        // The key is null unless setSshKey was called, even when an ssh_key_id is set.
        return new Identity(mTitle, mUsername, mPassword, mSshKey, mIdInDatabase, mIsVisible);
    }

    public void setSshKey(SshKeyDBModel sshKey) {
        mSshKey = sshKey;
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

    /**
     * This does not touch the key model set by setSshKey, so the two can disagree until the row is
     * read again.
     */
    public void setSshKeyId(Long sshKeyId) {
        mSshKeyId = sshKeyId;
    }

    public boolean isVisible() {
        return mIsVisible;
    }
}
