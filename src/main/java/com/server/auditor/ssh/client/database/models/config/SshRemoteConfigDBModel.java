/*
 * Maps ssh_config rows in which any setting column may be NULL, meaning unset. Boxed fields keep
 * null apart from 0 or false, so such a value can still be inherited. The cursor constructor reads
 * each column through the OrNull helpers or getString, and toContentValues writes nulls back as
 * SQL NULL, so the unset state survives a round trip. convertToSshConfig turns the identity, proxy
 * and startup snippet ids into objects loaded through the adapters of AdapterRegistry, then builds
 * an SshProperties. When building it, a null mosh flag or agent-forwarding flag becomes false, and
 * the other settings pass through as they are.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * A row of ssh_config: the ssh settings of a host or group, with the identity, proxy and startup
 * snippet it points to. Null values are not set here and may be inherited from a group.
 */
public class SshRemoteConfigDBModel extends SyncableModel {

    /**
     * Every setting is boxed; null here means not set on this row, never a default value.
     */
    private Integer mPort;
    private String mColorScheme;
    private Integer mFontSize;
    private String mCharset;
    private Long mIdentityId;
    private Long mProxyId;
    private Long mStartupSnippetId;
    private Boolean mIsCursorBlink;
    private Boolean mIsPortForwarding;
    private Integer mKeepAlivePackages;
    private Boolean mStrictCheckHostKey;
    private Integer mTimeout;
    private Boolean mUseSshKey;
    private Boolean mUseMosh;
    private String mMoshServerCommand;
    private Boolean mUseAgentForwarding;
    private String mEnvironmentVariables;

    /**
     * An empty config: every setting is null and id_on_server is -1, so toContentValues writes
     * NULL to every setting column.
     */
    public SshRemoteConfigDBModel() {
    }

    public SshRemoteConfigDBModel(Cursor cursor) {
        super(cursor);
        mPort = getIntOrNull(cursor, "port");
        // Text settings use getString directly, which returns null for a NULL column, so they need
        // no helper.
        mColorScheme = cursor.getString(cursor.getColumnIndex("color_schema"));
        mFontSize = getIntOrNull(cursor, "font_size");
        mCharset = cursor.getString(cursor.getColumnIndex("charset"));
        mIdentityId = getLongOrNull(cursor, "identity_id");
        mProxyId = getLongOrNull(cursor, "proxy_id");
        mStartupSnippetId = getLongOrNull(cursor, "start_up_snippet_id");
        mIsCursorBlink = getBooleanOrNull(cursor, "is_cursor_blink");
        mIsPortForwarding = getBooleanOrNull(cursor, "is_forward_port");
        mKeepAlivePackages = getIntOrNull(cursor, "keep_alive_packages");
        mStrictCheckHostKey = getBooleanOrNull(cursor, "strict_check_host_key");
        mTimeout = getIntOrNull(cursor, "timeout");
        mUseSshKey = getBooleanOrNull(cursor, "use_ssh_key");
        mUseMosh = getBooleanOrNull(cursor, "is_use_mosh");
        mMoshServerCommand = cursor.getString(cursor.getColumnIndex("mosh_server_command"));
        mUseAgentForwarding = getBooleanOrNull(cursor, "is_use_agent_forwarding");
        mEnvironmentVariables = cursor.getString(cursor.getColumnIndex("env_variables"));
    }

    /**
     * Unlike SyncableModel, these helpers do not check the column index against -1, so each named
     * column must be in the cursor. They are package-private static, so other classes in this
     * package can call them too.
     */
    static Integer getIntOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    static Long getLongOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    static Boolean getBooleanOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A three-state read: NULL gives null, 1 gives TRUE, and 0 or any other number gives
        // FALSE.
        return cursor.isNull(index) ? null : cursor.getInt(index) == 1;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("port", mPort);
        cv.put("color_schema", mColorScheme);
        cv.put("font_size", mFontSize);
        cv.put("charset", mCharset);
        cv.put("identity_id", mIdentityId);
        cv.put("proxy_id", mProxyId);
        cv.put("start_up_snippet_id", mStartupSnippetId);
        // A Boolean is stored as 1 or 0, and null as NULL; getBooleanOrNull reads these back as
        // TRUE, FALSE or null.
        cv.put("is_cursor_blink", mIsCursorBlink);
        cv.put("is_forward_port", mIsPortForwarding);
        cv.put("keep_alive_packages", mKeepAlivePackages);
        cv.put("strict_check_host_key", mStrictCheckHostKey);
        cv.put("timeout", mTimeout);
        cv.put("use_ssh_key", mUseSshKey);
        cv.put("is_use_mosh", mUseMosh);
        cv.put("mosh_server_command", mMoshServerCommand);
        cv.put("is_use_agent_forwarding", mUseAgentForwarding);
        cv.put("env_variables", mEnvironmentVariables);
        return cv;
    }

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public Long getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(Long identityId) {
        mIdentityId = identityId;
    }

    public Long getProxyId() {
        return mProxyId;
    }

    public void setProxyId(Long proxyId) {
        mProxyId = proxyId;
    }

    public Long getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public void setStartupSnippetId(Long startupSnippetId) {
        mStartupSnippetId = startupSnippetId;
    }

    /**
     * Returns null when the setting is unset; unboxing that result straight into a boolean throws
     * NullPointerException.
     */
    public Boolean isIsCursorBlink() {
        return mIsCursorBlink;
    }

    public void setIsCursorBlink(Boolean isCursorBlink) {
        mIsCursorBlink = isCursorBlink;
    }

    public Boolean isIsPortForwarding() {
        return mIsPortForwarding;
    }

    public void setIsPortForwarding(Boolean isPortForwarding) {
        mIsPortForwarding = isPortForwarding;
    }

    public Integer getKeepAlivePackages() {
        return mKeepAlivePackages;
    }

    public void setKeepAlivePackages(Integer keepAlivePackages) {
        mKeepAlivePackages = keepAlivePackages;
    }

    public Boolean isStrictCheckHostKey() {
        return mStrictCheckHostKey;
    }

    public void setStrictCheckHostKey(Boolean strictCheckHostKey) {
        mStrictCheckHostKey = strictCheckHostKey;
    }

    public Integer getTimeout() {
        return mTimeout;
    }

    public void setTimeout(Integer timeout) {
        mTimeout = timeout;
    }

    public Boolean isUseSshKey() {
        return mUseSshKey;
    }

    public void setUseSshKey(Boolean useSshKey) {
        mUseSshKey = useSshKey;
    }

    public Boolean isUseMosh() {
        return mUseMosh;
    }

    public void setUseMosh(Boolean useMosh) {
        mUseMosh = useMosh;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }

    public void setMoshServerCommand(String moshServerCommand) {
        mMoshServerCommand = moshServerCommand;
    }

    public Boolean isUseAgentForwarding() {
        return mUseAgentForwarding;
    }

    public void setUseAgentForwarding(Boolean useAgentForwarding) {
        mUseAgentForwarding = useAgentForwarding;
    }

    public String getEnvironmentVariables() {
        return mEnvironmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        mEnvironmentVariables = environmentVariables;
    }

    /**
     * These settings with the identity (and its key), proxy and startup snippet they point to read
     * from their tables.
     */
    public SshProperties convertToSshConfig() {
        // A lookup only runs when its id is set. If an adapter gives back null, the matching
        // SshProperties argument is null as well, just as for an unset id.
        AdapterRegistry registry = AdapterRegistry.getInstance();
        IdentityDBModel identity = mIdentityId != null
                ? registry.getIdentityDBAdapter().getItemByLocalId(mIdentityId) : null;
        ProxyDBModel proxy = mProxyId != null
                ? registry.getProxyDBAdapter().getItemByLocalId(mProxyId) : null;
        SnippetDBModel snippet = mStartupSnippetId != null
                ? registry.getSnippetDBAdapter().getItemByLocalId(mStartupSnippetId) : null;
        // Port, color scheme, font size and charset pass on as they are, nulls included. The two
        // flags collapse to plain booleans: mUseMosh null gives false, and mUseAgentForwarding
        // TRUE gives true. The config's own _id goes in as the local id.
        return new SshProperties(mPort, mColorScheme, mFontSize, mCharset,
                identity != null ? identity.convertToIdentity() : null, getIdInDatabase(),
                snippet != null ? new SnippetItem(snippet) : null, proxy != null ? new Proxy(proxy) : null,
                mUseMosh != null && mUseMosh, mMoshServerCommand, mEnvironmentVariables,
                mUseAgentForwarding != null && mUseAgentForwarding);
    }
}
