package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * One entry of the connection history: what was connected to, when, and how it ended.
 */
public class UsedHost extends BaseConnection {

    public static final Parcelable.Creator<UsedHost> CREATOR = new Parcelable.Creator<UsedHost>() {
        @Override
        public UsedHost createFromParcel(Parcel in) {
            return new UsedHost(in);
        }

        @Override
        public UsedHost[] newArray(int size) {
            return new UsedHost[size];
        }
    };

    private Long mRemoteId;

    /**
     * The entry's settings are rebuilt for its type from the stored user name, port and shell.
     */
    public UsedHost(LastConnectionDbModel model) {
        // The local row id of the history entry, separate from the host id below.
        mId = model.getIdInDatabase();
        mHostId = model.getHostId();
        Long idOnServer = model.getIdOnServer();
        // A null id and an id of -1 both mean the entry is not on the server. For example, 42
        // stays 42 and -1 becomes null.
        mRemoteId = idOnServer != null && idOnServer != -1 ? idOnServer : null;
        mAlias = model.getTitle();
        mHost = model.getHost();
        mOsModelType = model.getOsModelType();
        mCreatedAt = model.getCreatedAt();
        mConnectionStatus = model.getConnectionStatus();
        mErrorMessage = model.getErrorMessage();
        // A hidden identity that carries only the user name; the password and key stay null.
        Identity identity = new Identity(model.getUserName(), null, null, false);
        switch (model.getType()) {
            case ssh:
                // Only the port, identity, mosh settings and environment variables are rebuilt.
                // The terminal settings and config id stay null.
                SshProperties ssh = new SshProperties(model.getPort(), null, null, null, identity,
                        model.isUseMosh(), model.getMoshServerCommand());
                ssh.setEnvironmentVariables(model.getEnvironmentVariables());
                mSshProperties = ssh;
                break;
            case telnet:
                // For telnet only the port and identity are kept.
                mTelnetProperties = new TelnetProperties(null, null, null, null, model.getPort(), identity);
                break;
            case local:
                mLocalProperties = new LocalProperties(model.getLocalPath());
                break;
            // both_ssh_telnet and none leave all three settings null.
            default:
                break;
        }
    }

    protected UsedHost(Parcel in) {
        // The base fields are read first and the remote id last, as writeToParcel writes them.
        super(in);
        mRemoteId = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mRemoteId);
    }

    /**
     * The server's id of the entry, or null while it is not synced.
     */
    public Long getRemoteId() {
        return mRemoteId;
    }

    /**
     * Whether the entry was opened from a stored host.
     */
    public boolean isHostHistory() {
        // The host id comes straight from the history row. It is null when the connection was not
        // made from a stored host.
        return mHostId != null;
    }
}
