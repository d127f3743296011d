/*
 * Holds one group_t row and moves it three ways: from a cursor, into ContentValues, and through a
 * Parcel. The cursor and ContentValues paths cover only the title and the three nullable
 * references. The Parcel path also carries the base class's local and server ids, status, update
 * time and shared flag, plus the ssh and telnet properties, which never reach the table. The
 * parent group object travels by none of these paths and is set only through
 * setParentGroupDBModel.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A row of group_t: a titled group of hosts, nested under its parent group, with the ssh and
 * telnet config rows its hosts inherit from. While a group is edited its settings are carried as
 * properties beside the config ids.
 */
public class GroupDBModel extends SyncableModel implements Parcelable {

    /**
     * Lets Android rebuild a group from a Parcel that writeToParcel produced, such as one passed
     * in an Intent or Bundle.
     */
    public static final Parcelable.Creator<GroupDBModel> CREATOR = new Parcelable.Creator<GroupDBModel>() {
        @Override
        public GroupDBModel createFromParcel(Parcel in) {
            return new GroupDBModel(in);
        }

        @Override
        public GroupDBModel[] newArray(int size) {
            return new GroupDBModel[size];
        }
    };

    private String mTitle;
    private Long mParentGroupId;
    private Long mSshConfigId;
    private Long mTelnetConfigId;
    private SshProperties mSshConfig;
    private TelnetProperties mTelnetConfig;
    /**
     * The parent group as the adapter read it (without its own parent).
     */
    private GroupDBModel mParentGroup;

    /**
     * A new group with only a title; its parent and config ids are null, so it is top-level and
     * has no config rows.
     */
    public GroupDBModel(String title) {
        mTitle = title;
    }

    public GroupDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        // getLongOrNull keeps a NULL reference null instead of reading it as 0.
        mParentGroupId = getLongOrNull(cursor, "parent_group_id");
        mSshConfigId = getLongOrNull(cursor, "ssh_config_id");
        mTelnetConfigId = getLongOrNull(cursor, "telnet_config_id");
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing one side without the
     * other shifts every later read. The parent group object is not restored.
     */
    protected GroupDBModel(Parcel in) {
        mIdInDatabase = in.readLong();
        // readValue and writeValue keep a null Long null, which readLong and writeLong could not
        // do.
        mIdOnServer = (Long) in.readValue(Long.class.getClassLoader());
        mStatus = in.readInt();
        mUpdatedAtTime = in.readString();
        mIsShared = in.readByte() != 0;
        mTitle = in.readString();
        mParentGroupId = (Long) in.readValue(Long.class.getClassLoader());
        mSshConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mTelnetConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mSshConfig = in.readParcelable(SshProperties.class.getClassLoader());
        mTelnetConfig = in.readParcelable(TelnetProperties.class.getClassLoader());
    }

    /**
     * The column is expected in the cursor's projection; only whether it is NULL is checked.
     */
    private static Long getLongOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mIdInDatabase);
        dest.writeValue(mIdOnServer);
        dest.writeInt(mStatus);
        dest.writeString(mUpdatedAtTime);
        dest.writeByte(mIsShared ? (byte) 1 : (byte) 0);
        dest.writeString(mTitle);
        dest.writeValue(mParentGroupId);
        dest.writeValue(mSshConfigId);
        dest.writeValue(mTelnetConfigId);
        // A null properties object is written as null and comes back as null.
        dest.writeParcelable(mSshConfig, flags);
        dest.writeParcelable(mTelnetConfig, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("title", mTitle);
        // Only the config ids reach the table; the properties objects are not part of this row.
        cv.put("parent_group_id", mParentGroupId);
        cv.put("ssh_config_id", mSshConfigId);
        cv.put("telnet_config_id", mTelnetConfigId);
        return cv;
    }

    /**
     * The parent group, or null for a top-level group or one not read from the database.
     */
    public GroupDBModel getParentGroupDBModel() {
        return mParentGroup;
    }

    /**
     * Kept in memory only; it does not change parent_group_id, which setParentGroupId sets.
     */
    public void setParentGroupDBModel(GroupDBModel parentGroup) {
        mParentGroup = parentGroup;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Long getParentGroupId() {
        return mParentGroupId;
    }

    public void setParentGroupId(Long parentGroupId) {
        mParentGroupId = parentGroupId;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public Long getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public void setTelnetConfigId(Long telnetConfigId) {
        mTelnetConfigId = telnetConfigId;
    }

    public SshProperties getSshConfig() {
        return mSshConfig;
    }

    public TelnetProperties getTelnetConfig() {
        return mTelnetConfig;
    }

    public void setSshConfig(SshProperties sshConfig) {
        mSshConfig = sshConfig;
    }

    public void setTelnetConfig(TelnetProperties telnetConfig) {
        mTelnetConfig = telnetConfig;
    }
}
