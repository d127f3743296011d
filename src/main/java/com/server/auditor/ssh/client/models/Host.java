package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.ConnectionUtils;

import java.net.URI;

/**
 * A host as the lists, editors and sessions use it: a stored row of the hosts table with its
 * configs, group and usage dates, or a host made up for a quick connection (id 0 or -1).
 */
public class Host extends BaseConnection {

    public static final Parcelable.Creator<Host> CREATOR = new Parcelable.Creator<Host>() {
        @Override
        public Host createFromParcel(Parcel in) {
            return new Host(in);
        }

        @Override
        public Host[] newArray(int size) {
            return new Host[size];
        }
    };

    private GroupDBModel mGroup;
    private String mRecentConnectionDate;
    private String mInteractionDate;
    private int mUseCounter;
    private boolean mShared;

    public Host(String host) {
        // Only the address is set here. Alias, configs, group and dates stay unset.
        mHost = host;
    }

    public Host(String host, String alias, SshProperties sshProperties) {
        this(host);
        mAlias = alias;
        mSshProperties = sshProperties;
    }

    public Host(String host, String alias, LocalProperties localProperties) {
        this(host);
        mAlias = alias;
        mLocalProperties = localProperties;
    }

    /**
     * Sets no id, dates or use count.
     */
    public Host(String host, String alias, SshProperties sshProperties, TelnetProperties telnetProperties,
                LocalProperties localProperties, GroupDBModel group, Boolean backspaceType) {
        this(host, alias, sshProperties);
        mTelnetProperties = telnetProperties;
        mLocalProperties = localProperties;
        mGroup = group;
        mBackspaceType = backspaceType;
    }

    /**
     * A stored host, as read from the host_app view.
     */
    public Host(String host, String alias, SshProperties sshProperties, TelnetProperties telnetProperties,
                LocalProperties localProperties, GroupDBModel group, String osName, long id,
                String recentConnectionDate, String interactionDate, int useCounter, Boolean backspaceType) {
        this(host, alias, sshProperties, telnetProperties, localProperties, group, backspaceType);
        // The stored system name is turned into its model type.
        mOsModelType = OsModelType.fromName(osName);
        // Goes through setId rather than the field, so the host id follows the row id.
        setId(id);
        mRecentConnectionDate = recentConnectionDate;
        mInteractionDate = interactionDate;
        mUseCounter = useCounter;
    }

    protected Host(Parcel in) {
        // The base fields are read first, then this class's fields in the order writeToParcel
        // writes them.
        super(in);
        mGroup = in.readParcelable(GroupDBModel.class.getClassLoader());
        mRecentConnectionDate = in.readString();
        mInteractionDate = in.readString();
        mUseCounter = in.readInt();
        // The shared flag travels as one byte: 1 for true, 0 for false.
        mShared = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mGroup, flags);
        dest.writeString(mRecentConnectionDate);
        dest.writeString(mInteractionDate);
        dest.writeInt(mUseCounter);
        dest.writeByte(mShared ? (byte) 1 : (byte) 0);
    }

    /**
     * A positive id is the host's row in the hosts table, which then is also its host id; 0 or
     * -1 marks a host that is not stored.
     */
    public void setId(long id) {
        mId = id;
        // setId(7) gives host id 7; setId(0) or setId(-1) gives a null host id.
        mHostId = id > 0 ? id : null;
    }

    /**
     * The row for this host, pointing at the given config and group rows.
     */
    public HostDBModel toDBModel(Long sshConfigId, Long telnetConfigId, Long localConfigId, Long groupId,
                                 String recentConnectionDate, String interactionDate) {
        // The config and group ids come from the arguments, not from this host's properties or
        // group.
        HostDBModel model = new HostDBModel(mHost, mAlias, mOsModelType, sshConfigId, telnetConfigId,
                localConfigId, groupId, mBackspaceType);
        // The dates are also taken from the arguments, not from this host's own date fields.
        model.setRecentConnectionDate(recentConnectionDate);
        model.setInteractionDate(interactionDate);
        model.setShared(mShared);
        return model;
    }

    /**
     * The stored row with this host's own fields (address, alias, system, group, backspace) put
     * over it; ids, configs, dates and sync state stay as stored.
     */
    public HostDBModel patchHostDBModel(HostDBModel stored) {
        stored.setAddress(mHost);
        stored.setTitle(mAlias);
        stored.setOsModelType(mOsModelType);
        // A host without a group clears the stored group id.
        stored.setGroupId(mGroup != null ? mGroup.getIdInDatabase() : null);
        stored.setBackspaceType(mBackspaceType);
        // The argument itself is changed and returned; no new row object is made.
        return stored;
    }

    /**
     * "user@host:port" as the URI gives it, or the bare address when no URI can be made.
     */
    public String getReadableHostname() {
        URI uri = getUri();
        // getUri may give null, and then the address is shown as stored.
        return uri != null ? ConnectionUtils.formatUriHost(uri) : mHost;
    }

    /**
     * The alias, or the readable address when there is none.
     */
    public String getHeaderText() {
        // An empty alias counts as none.
        return !TextUtils.isEmpty(mAlias) ? mAlias : getReadableHostname();
    }

    public GroupDBModel getGroup() {
        return mGroup;
    }

    public void setGroup(GroupDBModel group) {
        mGroup = group;
    }

    public String getRecentConnectionDate() {
        return mRecentConnectionDate;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }

    public void setInteractionDate(String interactionDate) {
        mInteractionDate = interactionDate;
    }

    public int getUseCounter() {
        return mUseCounter;
    }

    public boolean isShared() {
        return mShared;
    }

    public void setShared(boolean shared) {
        mShared = shared;
    }
}
