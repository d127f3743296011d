/*
 * Holds the fields shared by every connection kind and moves them through a Parcel, where
 * writeToParcel and the Parcel constructor must keep one field order. The connection type is
 * either set explicitly or derived each time from which of the ssh, telnet and local settings are
 * present. That derived type then picks the settings object that color scheme, font size and
 * charset are read from, and the kind of URI built. Equality and hashing rest on the type and URI,
 * so two connections with different ids can be equal.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.text.TextUtils;

import com.server.auditor.ssh.client.history.ConnectionStatus;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.LocalUriHolder;
import com.server.auditor.ssh.client.utils.SshUriBuilder;

import java.net.URI;
import java.util.Objects;

/**
 * The state every connection carries: address, alias and the ssh, telnet and local settings. The
 * connection type follows from which settings are present.
 */
public abstract class BaseConnection implements Connection {

    protected long mId;
    /**
     * Null means no explicit type, so getType derives it from the settings present. A set value
     * overrides the settings even when they disagree.
     */
    protected ConnectionType mType;
    /**
     * A nullable Long written with writeValue, so a missing host id stays null across a Parcel
     * instead of turning into 0.
     */
    protected Long mHostId;
    protected String mAlias;
    protected String mHost;
    protected SshProperties mSshProperties;
    protected TelnetProperties mTelnetProperties;
    protected LocalProperties mLocalProperties;
    protected OsModelType mOsModelType = OsModelType.none;
    /**
     * Nullable, and written with writeValue for the same reason: unset stays distinct from false.
     */
    protected Boolean mBackspaceType;
    protected String mCreatedAt;
    protected ConnectionStatus mConnectionStatus;
    protected String mErrorMessage;
    protected String mSftpCommand;
    protected boolean mSftpEdit;
    protected boolean mQuickSftpEdit;

    protected BaseConnection() {
    }

    /**
     * Copies another connection's values; the settings objects are shared, not copied.
     */
    protected BaseConnection(Connection other) {
        mId = other.getId();
        // Copies the field rather than calling other.getType(): that call returns a derived type,
        // and storing it would pin the type so that later settings changes no longer affect it.
        if (other instanceof BaseConnection) {
            mType = ((BaseConnection) other).mType;
        }
        mHostId = other.getHostId();
        mAlias = other.getAlias();
        mHost = other.getHost();
        mSshProperties = other.getSshProperties();
        mTelnetProperties = other.getTelnetProperties();
        mLocalProperties = other.getLocalProperties();
        mOsModelType = other.getOsModelType();
        mBackspaceType = other.getBackspaceType();
        mCreatedAt = other.getCreatedAt();
        mConnectionStatus = other.getConnectionStatus();
        mErrorMessage = other.getErrorMessage();
        // The sftp fields are not part of the Connection interface. A copy from any other
        // Connection implementation leaves them null and false.
        if (other instanceof BaseConnection) {
            BaseConnection base = (BaseConnection) other;
            mSftpCommand = base.mSftpCommand;
            mSftpEdit = base.mSftpEdit;
            mQuickSftpEdit = base.mQuickSftpEdit;
        }
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected BaseConnection(Parcel in) {
        // Adding or moving a field here without the same change in writeToParcel shifts every
        // later read onto the wrong value.
        mId = in.readLong();
        String type = in.readString();
        // Enums travel by name, and null is written as a null string. A name that is not in the
        // enum makes valueOf throw IllegalArgumentException.
        mType = type != null ? ConnectionType.valueOf(type) : null;
        mHostId = (Long) in.readValue(Long.class.getClassLoader());
        mAlias = in.readString();
        mHost = in.readString();
        // Each settings object is read with its own class loader, so its concrete class can be
        // found when it is recreated.
        mSshProperties = in.readParcelable(SshProperties.class.getClassLoader());
        mTelnetProperties = in.readParcelable(TelnetProperties.class.getClassLoader());
        mLocalProperties = in.readParcelable(LocalProperties.class.getClassLoader());
        mOsModelType = OsModelType.fromName(in.readString());
        mBackspaceType = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mCreatedAt = in.readString();
        String status = in.readString();
        mConnectionStatus = status != null ? ConnectionStatus.valueOf(status) : null;
        mErrorMessage = in.readString();
        mSftpCommand = in.readString();
        // Booleans are stored as one byte; 1 is written for true, and any nonzero byte reads back
        // as true.
        mSftpEdit = in.readByte() != 0;
        mQuickSftpEdit = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first field written; the Parcel constructor reads it first as well.
        dest.writeLong(mId);
        dest.writeString(mType != null ? mType.name() : null);
        dest.writeValue(mHostId);
        dest.writeString(mAlias);
        dest.writeString(mHost);
        dest.writeParcelable(mSshProperties, flags);
        dest.writeParcelable(mTelnetProperties, flags);
        dest.writeParcelable(mLocalProperties, flags);
        dest.writeString(mOsModelType != null ? mOsModelType.name() : null);
        dest.writeValue(mBackspaceType);
        dest.writeString(mCreatedAt);
        dest.writeString(mConnectionStatus != null ? mConnectionStatus.name() : null);
        dest.writeString(mErrorMessage);
        dest.writeString(mSftpCommand);
        dest.writeByte(mSftpEdit ? (byte) 1 : (byte) 0);
        dest.writeByte(mQuickSftpEdit ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The type set with setType; else local settings make a local shell, and otherwise ssh and
     * telnet settings give ssh, telnet or both, and no settings give none.
     */
    @Override
    public ConnectionType getType() {
        // Example: after setType(ssh) on a connection that has only local settings, this still
        // returns ssh. getActiveProperties then yields the null ssh settings, so getColorScheme
        // returns null.
        if (mType != null) {
            return mType;
        }
        // Local is checked first, so a connection that has local and ssh settings counts as local.
        if (mLocalProperties != null) {
            return ConnectionType.local;
        }
        if (mSshProperties != null && mTelnetProperties != null) {
            return ConnectionType.both_ssh_telnet;
        }
        if (mSshProperties != null) {
            return ConnectionType.ssh;
        }
        if (mTelnetProperties != null) {
            return ConnectionType.telnet;
        }
        return ConnectionType.none;
    }

    @Override
    public void setType(ConnectionType type) {
        mType = type;
    }

    @Override
    public HostType getHostType() {
        // Every type except local, including none and both_ssh_telnet, counts as remote.
        return getType() == ConnectionType.local ? HostType.local : HostType.remote;
    }

    /**
     * Replaces the settings of one type; null removes them. A type that has no settings of its
     * own (none, both) is ignored.
     */
    @Override
    public void setConfig(ConnectionType type, ConnectionProperties config) {
        // A null type makes the enum switch throw NullPointerException. A config whose class does
        // not match the type throws ClassCastException at the cast.
        switch (type) {
            case ssh:
                mSshProperties = (SshProperties) config;
                break;
            case telnet:
                mTelnetProperties = (TelnetProperties) config;
                break;
            case local:
                mLocalProperties = (LocalProperties) config;
                break;
            default:
                break;
        }
    }

    /**
     * The settings the type's session uses: ssh's when ssh (or both) is set.
     */
    private ConnectionProperties getActiveProperties() {
        // Both none and both_ssh_telnet reach the default branch, so they use the ssh settings.
        switch (getType()) {
            case local:
                return mLocalProperties;
            case telnet:
                return mTelnetProperties;
            default:
                return mSshProperties;
        }
    }

    @Override
    public String getColorScheme() {
        ConnectionProperties properties = getActiveProperties();
        return properties != null ? properties.getColorScheme() : null;
    }

    @Override
    public void setColorScheme(String colorScheme) {
        ConnectionProperties properties = getActiveProperties();
        // With no active settings the value is dropped; no settings object is created to hold it.
        if (properties != null) {
            properties.setColorScheme(colorScheme);
        }
    }

    @Override
    public Integer getFontSize() {
        ConnectionProperties properties = getActiveProperties();
        return properties != null ? properties.getFontSize() : null;
    }

    @Override
    public String getCharset() {
        ConnectionProperties properties = getActiveProperties();
        return properties != null ? properties.getCharset() : null;
    }

    /**
     * ssh://user@host:port for ssh (and both), telnet:// for telnet, the fixed local URI for a
     * local shell; null when the address does not make a valid URI.
     */
    @Override
    public URI getUri() {
        switch (getType()) {
            case local:
                return LocalUriHolder.getLocalUri();
            case telnet:
                // The safe getter supplies a fresh empty object when none is stored, so a telnet
                // URI is still built without a null check, using that empty object's user and
                // port.
                TelnetProperties telnetProperties = getSafeTelnetProperties();
                return SshUriBuilder.makeTelnetUri(mHost, telnetProperties.getUser(), telnetProperties.getPort());
            default:
                // This branch also covers none, which builds an ssh URI from empty ssh settings.
                SshProperties ssh = getSafeSshProperties();
                return SshUriBuilder.makeSshUri(ssh.getUser(), mHost, ssh.getPort());
        }
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public Long getHostId() {
        return mHostId;
    }

    public void setHostId(Long hostId) {
        mHostId = hostId;
    }

    @Override
    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    @Override
    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    @Override
    public OsModelType getOsModelType() {
        return mOsModelType;
    }

    public void setOsModelType(OsModelType osModelType) {
        mOsModelType = osModelType;
    }

    @Override
    public SshProperties getSshProperties() {
        return mSshProperties;
    }

    @Override
    public SshProperties getSafeSshProperties() {
        // The fallback object is not stored, so edits made to it are lost;
        // getOrCreateSshPropertiesIfNotExist keeps them.
        return mSshProperties != null ? mSshProperties : new SshProperties();
    }

    @Override
    public SshProperties getOrCreateSshPropertiesIfNotExist() {
        // Storing the new object changes the derived type. For example, a connection with no
        // settings goes from none to ssh, and a telnet-only connection goes from telnet to
        // both_ssh_telnet.
        if (mSshProperties == null) {
            mSshProperties = new SshProperties();
        }
        return mSshProperties;
    }

    @Override
    public TelnetProperties getTelnetProperties() {
        return mTelnetProperties;
    }

    @Override
    public TelnetProperties getSafeTelnetProperties() {
        return mTelnetProperties != null ? mTelnetProperties : new TelnetProperties();
    }

    @Override
    public LocalProperties getLocalProperties() {
        return mLocalProperties;
    }

    @Override
    public Boolean getBackspaceType() {
        return mBackspaceType;
    }

    @Override
    public String getCreatedAt() {
        return mCreatedAt;
    }

    @Override
    public ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    @Override
    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public void setSftpCommand(String command) {
        mSftpCommand = command;
    }

    @Override
    public void setSftpEdit(boolean sftpEdit) {
        mSftpEdit = sftpEdit;
    }

    @Override
    public void setQuickSftpEdit(boolean quickSftpEdit) {
        mQuickSftpEdit = quickSftpEdit;
    }

    /**
     * A copy made through a Parcel, so every settings object is copied too.
     */
    @Override
    public Connection cloneConnection() {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable records the runtime class name, and readParcelable looks up that
            // class's CREATOR. A subclass therefore needs its own CREATOR, and its extra fields
            // survive only if its writeToParcel writes them.
            parcel.writeParcelable(this, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(getClass().getClassLoader());
        } finally {
            // Recycling in finally returns the Parcel to the pool even when reading fails.
            parcel.recycle();
        }
    }

    /**
     * Two connections are the same when they are of one type and reach the same URI, whatever
     * their ids; so a history entry equals the stored host it was opened from.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Connection)) {
            return false;
        }
        Connection connection = (Connection) other;
        // When both URIs are null, Objects.equals passes, so the hosts are compared as text. Two
        // connections whose addresses make no valid URI are equal only when their host strings
        // match.
        return getType() == connection.getType()
                && Objects.equals(getUri(), connection.getUri())
                && (getUri() != null || TextUtils.equals(mHost, connection.getHost()));
    }

    @Override
    public int hashCode() {
        // Equal connections share the same type and URI, so they hash alike. Null-URI connections
        // with different hosts also collide, which is allowed.
        return Objects.hash(getType(), getUri());
    }
}
