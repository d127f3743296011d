package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * A username with a password and/or ssh key. A visible identity is a saved one that several hosts
 * may share; a hidden one belongs to a single host or group config.
 */
public class Identity implements Authentication, Parcelable {

    public static final Parcelable.Creator<Identity> CREATOR = new Parcelable.Creator<Identity>() {
        @Override
        public Identity createFromParcel(Parcel in) {
            return new Identity(in);
        }

        @Override
        public Identity[] newArray(int size) {
            return new Identity[size];
        }
    };

    private String mTitle;
    private String mUsername;
    private String mPassword;
    private SshKeyDBModel mSshKey;
    /**
     * Null while the identity is not stored; getId then reports -1.
     */
    private Long mDbId;
    /**
     * This has no setter and is fixed once the identity is built or read from a parcel.
     */
    private boolean mIsVisible;
    /**
     * Title of the group the identity is inherited from, shown by the editors.
     */
    private String mGroupTitle;

    /**
     * Every field stays null and the identity is hidden.
     */
    public Identity() {
    }

    /**
     * Not stored yet: no title and no database id.
     */
    public Identity(String username, String password, SshKeyDBModel sshKey, boolean isVisible) {
        mUsername = username;
        mPassword = password;
        mSshKey = sshKey;
        mIsVisible = isVisible;
    }

    public Identity(String title, String username, String password, SshKeyDBModel sshKey, long dbId, boolean isVisible) {
        this(username, password, sshKey, isVisible);
        mTitle = title;
        // The long is boxed here, so this constructor always leaves a database id set.
        mDbId = dbId;
    }

    /**
     * The fields are read in the order writeToParcel writes them, with the group title last.
     */
    protected Identity(Parcel in) {
        mTitle = in.readString();
        mUsername = in.readString();
        mPassword = in.readString();
        mSshKey = in.readParcelable(SshKeyDBModel.class.getClassLoader());
        // readValue keeps a missing id as null.
        mDbId = (Long) in.readValue(Long.class.getClassLoader());
        mIsVisible = in.readByte() != 0;
        mGroupTitle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeParcelable(mSshKey, flags);
        dest.writeValue(mDbId);
        dest.writeByte(mIsVisible ? (byte) 1 : (byte) 0);
        dest.writeString(mGroupTitle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns -1 when the identity has no database id.
     */
    public long getId() {
        // A null id gives -1 and an id of 12 gives 12. A stored id of -1 would look the same as no
        // id.
        return mDbId == null ? -1 : mDbId;
    }

    /**
     * Passing null marks the identity as not stored.
     */
    public void setId(Long id) {
        mDbId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public SshKeyDBModel getSshKey() {
        return mSshKey;
    }

    public void setSshKey(SshKeyDBModel sshKey) {
        mSshKey = sshKey;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public String getGroupTitle() {
        return mGroupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        mGroupTitle = groupTitle;
    }
}
