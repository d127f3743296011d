/*
 * Holds an SSH config's terminal and connection settings as Gson-mapped fields, each read from and
 * written to the snake_case JSON key in its @SerializedName. Objects are filled either by Gson
 * through the no-arg constructor or by the full constructor, which lowercases the color scheme and
 * replaces a null charset with an empty string. Every other value passes through unchanged and may
 * be null. The mosh server command and environment variables are public and carry encryption
 * annotations. The shared flag is read and set through the Shareable getter and the matching
 * setter.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.DecryptionFallbackMode;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.encryption.EncryptedWithFallback;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public abstract class SshConfigWithoutForeign implements Shareable {
    @SerializedName("color_scheme")
    private String mColorScheme;
    @SerializedName("port")
    private Integer mPort;
    @SerializedName("font_size")
    private Integer mFontSize;
    @SerializedName("strict_host_key_check")
    private Boolean mStrictHostKeyCheck;
    @SerializedName("use_ssh_key")
    private Boolean mUseSshKey;
    @SerializedName("timeout")
    private Integer mTimeout;
    @SerializedName("is_forward_ports")
    private Boolean mIsForwardPorts;
    @SerializedName("keep_alive_packages")
    private Integer mKeepAlivePackages;
    @SerializedName("charset")
    private String mCharset;
    @SerializedName("cursor_blink")
    private Boolean mCursorBlink;
    @SerializedName("use_mosh")
    private Boolean mIsUseMosh;

    @EncryptedWithFallback(decryptionFallback = DecryptionFallbackMode.UNCHANGED)
    @SerializedName("mosh_server_command")
    public String mMoshServerCommand;

    @Encrypted
    @SerializedName("env_variables")
    public String mEnvVariables;

    @SerializedName("agent_forwarding")
    private Boolean mIsUseAgentForwarding;

    @SerializedName("is_shared")
    private Boolean isShared;

    /**
     * Gson can build an object through this constructor, after which every field stays null until
     * the JSON fills it.
     */
    public SshConfigWithoutForeign() {
    }

    public String getCharset() {
        return mCharset;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public Integer getKeepAlivePackages() {
        return mKeepAlivePackages;
    }

    public Integer getPort() {
        return mPort;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public Integer getTimeout() {
        return mTimeout;
    }

    public Boolean getUseAgentForwarding() {
        return mIsUseAgentForwarding;
    }

    public Boolean isCursorBlink() {
        return mCursorBlink;
    }

    public Boolean isIsForwardPorts() {
        return mIsForwardPorts;
    }

    public Boolean isStrictHostKeyCheck() {
        return mStrictHostKeyCheck;
    }

    public Boolean isUseMosh() {
        return mIsUseMosh;
    }

    public Boolean isUseSshKey() {
        return mUseSshKey;
    }

    public void setShared(Boolean shared) {
        isShared = shared;
    }

    public void setUseAgentForwarding(Boolean useAgentForwarding) {
        mIsUseAgentForwarding = useAgentForwarding;
    }

    /**
     * The shared flag comes in as a primitive boolean, so an object built here never has a null
     * shared flag, unlike the other Boolean fields.
     */
    public SshConfigWithoutForeign(String colorScheme, Integer port, Integer fontSize, Boolean isStrictHostKeyCheck,
                                   Boolean isUseSshKey, Integer timeOut, Boolean isForwardPorts,
                                   Integer keepAlivePackages, String charset, Boolean isCursorBlink,
                                   Boolean isUseMosh, String moshServerCommand, String envVariables,
                                   Boolean isUseAgentForwarding, boolean isShared) {
        mColorScheme = colorScheme;

        // TextUtils.isEmpty is true for both null and "", so lowercasing is skipped in both cases;
        // for example "Monokai" is stored as "monokai".
        if (!TextUtils.isEmpty(mColorScheme)) {
            mColorScheme = mColorScheme.toLowerCase();
        }

        mPort = port;
        mFontSize = fontSize;
        mStrictHostKeyCheck = isStrictHostKeyCheck;
        mUseSshKey = isUseSshKey;
        mTimeout = timeOut;
        mIsForwardPorts = isForwardPorts;
        mKeepAlivePackages = keepAlivePackages;
        // A null charset is stored as "", so getCharset never returns null for objects built here,
        // though it can for objects Gson fills.
        mCharset = charset == null ? "" : charset;
        mCursorBlink = isCursorBlink;
        mIsUseMosh = isUseMosh;
        mMoshServerCommand = moshServerCommand;
        mEnvVariables = envVariables;
        mIsUseAgentForwarding = isUseAgentForwarding;
        this.isShared = isShared;
    }
}
