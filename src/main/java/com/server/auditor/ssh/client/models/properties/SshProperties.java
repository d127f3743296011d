/*
 * Holds the ssh and mosh settings of a host or group, on top of the port, identity and terminal
 * settings kept by ConnectionRemoteProperties. Objects are built from explicit values or from a
 * Parcel, and patchConfig fills gaps from group settings. toDBModel turns them into an
 * SshRemoteConfigDBModel row, linking identity, proxy and snippet by id. The Parcel constructor
 * and writeToParcel must keep the same field order. They read and write the parent's fields first,
 * then this class's fields in matching sequence.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;

/**
 * The ssh (and mosh) settings of a host or group, as the editors, the session creators and the
 * ssh_config table use them.
 */
public class SshProperties extends ConnectionRemoteProperties {

    public static final Parcelable.Creator<SshProperties> CREATOR = new Parcelable.Creator<SshProperties>() {
        @Override
        public SshProperties createFromParcel(Parcel in) {
            return new SshProperties(in);
        }

        @Override
        public SshProperties[] newArray(int size) {
            return new SshProperties[size];
        }
    };

    private boolean mUseMosh;
    private String mMoshServerCommand;
    private String mEnvironmentVariables;
    /**
     * Boxed so that a null can pass through the Parcel and the setter; it starts as false rather
     * than null.
     */
    private Boolean mUseAgentForwarding = false;
    /**
     * These boxed settings are written with writeValue, so a null (unset) value survives parceling
     * and reaches the database row unchanged.
     */
    private Boolean mCursorBlink;
    private Boolean mIsPortForwarding;
    private Integer mKeepAlivePackages;
    private Boolean mStrictCheckHostKey;
    private Integer mTimeout;
    private Boolean mUseSshKey;
    /**
     * Set while a session goes through a host chain, so the chain is not offered again.
     */
    private Integer mHostChainSessionId;
    /**
     * Starts true; it travels through the Parcel as a byte, and only its setter is shown.
     */
    private boolean mNeedShowTerminal = true;

    public SshProperties() {
    }

    public SshProperties(Integer port, String colorScheme, Integer fontSize, String charset, Identity identity,
                         Boolean useMosh, String moshServerCommand) {
        super(null, colorScheme, fontSize, charset, null, port, identity);
        // A null useMosh counts as false, so Boolean.TRUE turns mosh on and both null and FALSE
        // leave it off.
        mUseMosh = useMosh != null && useMosh;
        mMoshServerCommand = moshServerCommand;
    }

    /**
     * As read from the host_app view for a stored host.
     */
    public SshProperties(Integer port, String colorScheme, Integer fontSize, String charset, Identity identity,
                         long dbId, SnippetItem startupSnippet, Proxy proxy, boolean useMosh,
                         String moshServerCommand, String environmentVariables, boolean useAgentForwarding) {
        super(dbId, colorScheme, fontSize, charset, startupSnippet, port, identity);
        mProxy = proxy;
        mUseMosh = useMosh;
        mMoshServerCommand = moshServerCommand;
        mEnvironmentVariables = environmentVariables;
        mUseAgentForwarding = useAgentForwarding;
    }

    protected SshProperties(Parcel in) {
        super(in);
        // The primitive flags travel as single bytes (1 or 0) and the boxed fields as values; each
        // read must match the writeToParcel step at the same position.
        mUseMosh = in.readByte() != 0;
        mMoshServerCommand = in.readString();
        mEnvironmentVariables = in.readString();
        mUseAgentForwarding = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mCursorBlink = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mIsPortForwarding = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mKeepAlivePackages = (Integer) in.readValue(Integer.class.getClassLoader());
        mStrictCheckHostKey = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        mUseSshKey = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mHostChainSessionId = (Integer) in.readValue(Integer.class.getClassLoader());
        mNeedShowTerminal = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(mUseMosh ? (byte) 1 : (byte) 0);
        dest.writeString(mMoshServerCommand);
        dest.writeString(mEnvironmentVariables);
        dest.writeValue(mUseAgentForwarding);
        dest.writeValue(mCursorBlink);
        dest.writeValue(mIsPortForwarding);
        dest.writeValue(mKeepAlivePackages);
        dest.writeValue(mStrictCheckHostKey);
        dest.writeValue(mTimeout);
        dest.writeValue(mUseSshKey);
        dest.writeValue(mHostChainSessionId);
        // Written last, so the Parcel constructor reads it last.
        dest.writeByte(mNeedShowTerminal ? (byte) 1 : (byte) 0);
    }

    /**
     * Besides the shared settings, a missing proxy and empty environment variables are taken from
     * the other (group) properties. Mosh and agent forwarding are merged by the callers.
     */
    @Override
    public void patchConfig(ConnectionProperties other) {
        // The shared settings are patched by the parent first; the ssh-only gaps are filled only
        // when the other object is also SshProperties.
        super.patchConfig(other);
        if (!(other instanceof SshProperties)) {
            return;
        }
        SshProperties ssh = (SshProperties) other;
        if (mProxy == null) {
            mProxy = ssh.getProxy();
        }
        // Fills both a null and an empty string: a host with "" and a group with "LANG=C" ends up
        // with "LANG=C".
        if (TextUtils.isEmpty(mEnvironmentVariables)) {
            mEnvironmentVariables = ssh.getEnvironmentVariables();
        }
    }

    /**
     * The config row for these settings; identity, proxy and snippet are linked by the ids they
     * already carry.
     */
    public SshRemoteConfigDBModel toDBModel() {
        SshRemoteConfigDBModel model = new SshRemoteConfigDBModel();
        model.setPort(mPort);
        model.setColorScheme(mColorScheme);
        model.setFontSize(mFontSize);
        model.setCharset(mCharset);
        model.setIsCursorBlink(mCursorBlink);
        model.setIsPortForwarding(mIsPortForwarding);
        model.setKeepAlivePackages(mKeepAlivePackages);
        model.setStrictCheckHostKey(mStrictCheckHostKey);
        model.setTimeout(mTimeout);
        model.setUseSshKey(mUseSshKey);
        model.setUseMosh(mUseMosh);
        model.setMoshServerCommand(mMoshServerCommand);
        model.setUseAgentForwarding(mUseAgentForwarding);
        model.setEnvironmentVariables(mEnvironmentVariables);
        // Only ids above zero are linked, so an unsaved proxy, whose getId is -1, leaves the proxy
        // id unset.
        if (mIdentity != null && mIdentity.getId() > 0) {
            model.setIdentityId(mIdentity.getId());
        }
        if (mProxy != null && mProxy.getId() > 0) {
            model.setProxyId(mProxy.getId());
        }
        if (mStartupSnippet != null && mStartupSnippet.getId() > 0) {
            model.setStartupSnippetId(mStartupSnippet.getId());
        }
        return model;
    }

    /**
     * The key of the identity, or null when there is no identity or it has no key.
     */
    public SshKeyDBModel getSshKey() {
        return mIdentity != null ? mIdentity.getSshKey() : null;
    }

    @Override
    protected int getDefaultPort() {
        // Overrides the base class's default port with 22, the standard ssh port.
        return 22;
    }

    @Override
    protected ConnectionProperties collectGroupProperties(long groupId) {
        // Hands the group id to SshHostConfigMerger, which builds the group's ssh settings that
        // patchConfig can then merge in.
        return SshHostConfigMerger.collectSshProperties(groupId);
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    public void setUseMosh(boolean useMosh) {
        mUseMosh = useMosh;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }

    public void setMoshServerCommand(String moshServerCommand) {
        mMoshServerCommand = moshServerCommand;
    }

    public String getEnvironmentVariables() {
        return mEnvironmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        mEnvironmentVariables = environmentVariables;
    }

    public Boolean isUseAgentForwarding() {
        return mUseAgentForwarding;
    }

    public void setUseAgentForwarding(Boolean useAgentForwarding) {
        mUseAgentForwarding = useAgentForwarding;
    }

    public Boolean isCursorBlink() {
        return mCursorBlink;
    }

    public Boolean isIsPortForwarding() {
        return mIsPortForwarding;
    }

    public Integer getKeepAlivePackages() {
        return mKeepAlivePackages;
    }

    public Boolean isStrictCheckHostKey() {
        return mStrictCheckHostKey;
    }

    public Integer getTimeout() {
        return mTimeout;
    }

    public Boolean isUseSshKey() {
        return mUseSshKey;
    }

    public Integer getHostChainSessionId() {
        return mHostChainSessionId;
    }

    public void setHostChainSessionId(Integer hostChainSessionId) {
        mHostChainSessionId = hostChainSessionId;
    }

    public void setNeedShowTerminal(boolean needShowTerminal) {
        mNeedShowTerminal = needShowTerminal;
    }
}
