/*
 * Carries one hosts row between a cursor and ContentValues. The host_os string feeds two fields:
 * mOsModelType, which is written back as its enum name, and mOsName, which is derived on read and
 * never stored. Config and group references are nullable Longs, and hasSshConfig, hasTelnetConfig
 * and hasLocalConfig test whether a config is set. backspace_type keeps three states in the field,
 * but its getter folds null into false.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.icons.os.OsModelType;

import app.terminal.model.OsType;

/**
 * A row of hosts: address and alias, the system it runs (host_os), the ssh, telnet and local
 * config rows, its group and its usage dates.
 */
public class HostDBModel extends SyncableModel {

    private String mAddress;
    private String mTitle;
    private OsModelType mOsModelType = OsModelType.none;
    /**
     * Null unless the cursor constructor found a matching OsType; the other constructor and
     * setOsModelType leave it alone.
     */
    private OsType mOsName;
    private String mIcon;
    private Long mSshConfigId;
    private Long mTelnetConfigId;
    private Long mLocalConfigId;
    private Long mGroupId;
    private Boolean mBackspaceType;
    private String mRecentConnectionDate;
    private String mInteractionDate;

    /**
     * Builds a host not yet in the database; the icon, the OsType name and both dates stay null.
     */
    public HostDBModel(String address, String title, OsModelType osModelType, Long sshConfigId,
                       Long telnetConfigId, Long localConfigId, Long groupId, Boolean backspaceType) {
        mAddress = address;
        mTitle = title;
        mOsModelType = osModelType;
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;
        mLocalConfigId = localConfigId;
        mGroupId = groupId;
        mBackspaceType = backspaceType;
    }

    /**
     * host_os holds the system's name; a name that OsType knows (in any case) also gives getOsName.
     */
    public HostDBModel(Cursor cursor) {
        super(cursor);
        mAddress = cursor.getString(cursor.getColumnIndex("address"));
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        String osName = cursor.getString(cursor.getColumnIndex("host_os"));
        mOsModelType = OsModelType.fromName(osName);
        // Scans OsType in declaration order and keeps the first match. Unknown is skipped, so a
        // name that nothing matches leaves mOsName null rather than Unknown.
        for (OsType type : OsType.values()) {
            if (type != OsType.Unknown && type.matchesAlias(osName)) {
                mOsName = type;
                break;
            }
        }
        mIcon = cursor.getString(cursor.getColumnIndex("icon"));
        mSshConfigId = getLongOrNull(cursor, "ssh_config_id");
        mTelnetConfigId = getLongOrNull(cursor, "telnet_config_id");
        mLocalConfigId = getLongOrNull(cursor, "local_config_id");
        mGroupId = getLongOrNull(cursor, "group_id");
        // A NULL backspace_type leaves the field null; a stored 1 reads as true and any other
        // number reads as false.
        int backspace = cursor.getColumnIndex("backspace_type");
        if (!cursor.isNull(backspace)) {
            mBackspaceType = cursor.getInt(backspace) == 1;
        }
        mRecentConnectionDate = cursor.getString(cursor.getColumnIndex("recent_connection_date"));
        mInteractionDate = cursor.getString(cursor.getColumnIndex("interaction_date"));
    }

    /**
     * Returns null for a NULL column; the column is expected in the cursor's projection.
     */
    private static Long getLongOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * A row of the host_api view, whose config and group references are the server's ids where
     * those rows are synced (local ids otherwise).
     */
    public static HostDBModel getHostDBModelWithExternalReferences(Cursor cursor) {
        // Uses the same constructor as for the hosts table; only the cursor passed in differs.
        return new HostDBModel(cursor);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("address", mAddress);
        cv.put("title", mTitle);
        // The enum name is what fromName parses when the row is read back; a null type stores
        // NULL.
        cv.put("host_os", mOsModelType != null ? mOsModelType.name() : null);
        cv.put("icon", mIcon);
        cv.put("ssh_config_id", mSshConfigId);
        cv.put("telnet_config_id", mTelnetConfigId);
        cv.put("local_config_id", mLocalConfigId);
        cv.put("group_id", mGroupId);
        // ContentValues stores a Boolean as 1 or 0, or NULL when unset, which matches the == 1
        // test on read.
        cv.put("backspace_type", mBackspaceType);
        cv.put("recent_connection_date", mRecentConnectionDate);
        cv.put("interaction_date", mInteractionDate);
        return cv;
    }

    /**
     * True when the host points at its own ssh config row, whatever that row holds.
     */
    public boolean hasSshConfig() {
        return mSshConfigId != null;
    }

    public boolean hasTelnetConfig() {
        return mTelnetConfigId != null;
    }

    public boolean hasLocalConfig() {
        return mLocalConfigId != null;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public OsModelType getOsModelType() {
        return mOsModelType;
    }

    /**
     * Does not update getOsName, which still reflects the host_os value read from the cursor.
     */
    public void setOsModelType(OsModelType osModelType) {
        mOsModelType = osModelType;
    }

    /**
     * The system named in host_os as OsType, or null for a name it does not know.
     */
    public OsType getOsName() {
        return mOsName;
    }

    public String getIcon() {
        return mIcon;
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

    public Long getLocalConfigId() {
        return mLocalConfigId;
    }

    public void setLocalConfigId(Long localConfigId) {
        mLocalConfigId = localConfigId;
    }

    public Long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(Long groupId) {
        mGroupId = groupId;
    }

    /**
     * The legacy backspace flag; an unset one answers false, as the editor shows it unchecked.
     */
    public Boolean getBackspaceType() {
        // Boolean.TRUE.equals turns null into false without unboxing, so an unset flag cannot
        // throw here.
        return Boolean.TRUE.equals(mBackspaceType);
    }

    public void setBackspaceType(Boolean backspaceType) {
        mBackspaceType = backspaceType;
    }

    public void setRecentConnectionDate(String recentConnectionDate) {
        mRecentConnectionDate = recentConnectionDate;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }

    public void setInteractionDate(String interactionDate) {
        mInteractionDate = interactionDate;
    }
}
