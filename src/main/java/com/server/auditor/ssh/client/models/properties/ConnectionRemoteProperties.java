package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * Settings of a connection to another machine: the port and the identity to log in with, beside
 * the terminal settings.
 */
public abstract class ConnectionRemoteProperties extends ConnectionProperties {

    protected Integer mPort;
    protected Identity mIdentity;
    /**
     * Only ssh connections go through a proxy; telnet's stays null.
     */
    protected Proxy mProxy;

    /**
     * Port, identity and proxy all start as null.
     */
    protected ConnectionRemoteProperties() {
    }

    protected ConnectionRemoteProperties(Long dbId, String colorScheme, Integer fontSize, String charset,
                                         SnippetItem startupSnippet, Integer port, Identity identity) {
        super(dbId, colorScheme, fontSize, charset, startupSnippet);
        mPort = port;
        mIdentity = identity;
    }

    /**
     * The port and identity follow the base fields, and the proxy comes last. The proxy is set
     * only through setProxy, since no constructor takes it.
     */
    protected ConnectionRemoteProperties(Parcel in) {
        super(in);
        mPort = (Integer) in.readValue(Integer.class.getClassLoader());
        mIdentity = in.readParcelable(Identity.class.getClassLoader());
        mProxy = in.readParcelable(Proxy.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mPort);
        dest.writeParcelable(mIdentity, flags);
        dest.writeParcelable(mProxy, flags);
    }

    /**
     * Besides the terminal settings, an unset or zero port takes the other's port. A missing
     * identity takes the other's; a hidden (per-host) identity only has its empty username,
     * password and key filled from it.
     */
    @Override
    public void patchConfig(ConnectionProperties other) {
        // The terminal settings are filled first. Other properties that are not remote, such as
        // local ones, leave the port and identity untouched.
        super.patchConfig(other);
        if (!(other instanceof ConnectionRemoteProperties)) {
            return;
        }
        ConnectionRemoteProperties remote = (ConnectionRemoteProperties) other;
        // A port of 0 counts as unset. With 0 and a group port of 2222 the result is 2222, while
        // 22 stays 22. The group's port may itself be null.
        if (mPort == null || mPort == 0) {
            mPort = remote.getPort();
        }
        Identity otherIdentity = remote.getIdentity();
        if (mIdentity == null) {
            // The group's identity instance is taken as is, not copied, so both then share it.
            mIdentity = otherIdentity;
        } else if (!mIdentity.isVisible() && otherIdentity != null) {
            if (TextUtils.isEmpty(mIdentity.getUsername())) {
                mIdentity.setUsername(otherIdentity.getUsername());
            }
            if (TextUtils.isEmpty(mIdentity.getPassword())) {
                mIdentity.setPassword(otherIdentity.getPassword());
            }
            if (mIdentity.getSshKey() == null) {
                mIdentity.setSshKey(otherIdentity.getSshKey());
            }
        }
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    /**
     * The identity's username, or null without an identity.
     */
    public String getUser() {
        return mIdentity != null ? mIdentity.getUsername() : null;
    }

    /**
     * The port to connect to: the protocol's default when none (or 0) is set.
     */
    public int getPortOrDefaultValue() {
        // With null or 0 the protocol's default port is used, and 2222 gives 2222.
        return mPort == null || mPort == 0 ? getDefaultPort() : mPort;
    }

    protected abstract int getDefaultPort();

    /**
     * The identity's password, or null without an identity.
     */
    public String getPassword() {
        return mIdentity != null ? mIdentity.getPassword() : null;
    }

    public Proxy getProxy() {
        return mProxy;
    }

    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    public Integer getPort() {
        return mPort;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    public void setPort(Integer port) {
        mPort = port;
    }
}
