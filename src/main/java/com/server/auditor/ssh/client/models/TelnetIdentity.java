/*
 * Holds a telnet identity's credentials, title, visibility flag and optional database id, and
 * passes them between Android components as a Parcelable. writeToParcel and the parcel constructor
 * must handle the fields in the same order: title, username, id, visibility byte, password. If
 * that order drifts, values land in the wrong fields. patchTelnetIdentity fills an empty username
 * or password from another identity.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class TelnetIdentity implements Parcelable {

    public static final Parcelable.Creator<TelnetIdentity> CREATOR = new Parcelable.Creator<TelnetIdentity>() {
        @Override
        public TelnetIdentity createFromParcel(Parcel source) {
            return new TelnetIdentity(source);
        }

        @Override
        public TelnetIdentity[] newArray(int size) {
            return new TelnetIdentity[size];
        }
    };
    private String mUsername;
    private String mPassword;
    private String mTitle;
    private boolean mIsVisible;
    /**
     * Null means the identity has no database id; getId reports this as -1.
     */
    private Long mDbId = null;

    public TelnetIdentity(String username, String password, boolean isVisible) {
        // Identities built with this constructor always get the fixed title "invisible" and no id.
        mTitle = "invisible";
        mPassword = password;
        mUsername = username;
        mIsVisible = isVisible;
    }

    public TelnetIdentity(String title, String username, String password, long  dbId, boolean isVisible) {
        mPassword = password;
        mTitle = title;
        mUsername = username;
        mDbId = dbId;
        mIsVisible = isVisible;
    }

    public TelnetIdentity(){
    }

    protected TelnetIdentity(Parcel in) {
        this.mTitle = in.readString();
        this.mUsername = in.readString();
        // Read as a boxed value so that a null id written by writeValue comes back as null.
        this.mDbId = (Long) in.readValue(Long.class.getClassLoader());
        this.mIsVisible = in.readByte() != 0;
        this.mPassword = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        // Unboxes only when set, so an identity without an id yields -1 instead of throwing.
        return mDbId == null ? -1 : mDbId;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUsername() {
        return mUsername;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * For fill empty values in telnet identity
     *
     * @param otherIdentity - other TelnetIdentity for patch
     */
    public void patchTelnetIdentity(TelnetIdentity otherIdentity) {
        if (otherIdentity == null) {
            return;
        }

        // TextUtils.isEmpty treats null and "" alike, so either is replaced; the copied value may
        // itself be empty.
        if (TextUtils.isEmpty(getUsername())) {
            setUsername(otherIdentity.getUsername());
        }

        if (TextUtils.isEmpty(getPassword())) {
            setPassword(otherIdentity.getPassword());
        }
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setVisible(boolean visible) {
        mIsVisible = visible;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mTitle);
        dest.writeString(this.mUsername);
        // writeValue tags the value's type, which lets a null id be written and read back.
        dest.writeValue(this.mDbId);
        dest.writeByte(this.mIsVisible ? (byte) 1 : (byte) 0);
        dest.writeString(this.mPassword);
    }
}
