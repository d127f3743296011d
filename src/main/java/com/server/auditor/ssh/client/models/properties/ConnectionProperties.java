package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.utils.hostconfig.ConnectionTypeResolver;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;
import com.server.auditor.ssh.client.utils.hostconfig.TelnetHostConfigMerger;

/**
 * Terminal settings shared by the ssh, telnet and local configs of a host: colour scheme, font
 * size, charset and the snippet run when a session starts. A null value means "not set here", so
 * a group's value may fill it.
 */
public abstract class ConnectionProperties implements Parcelable {

    /**
     * Local id of the config row these properties were read from, or null when not stored.
     */
    protected Long mDbId;
    protected String mColorScheme;
    protected Integer mFontSize;
    protected String mCharset;
    protected SnippetItem mStartupSnippet;

    /**
     * Every setting starts as null, which means "not set here".
     */
    protected ConnectionProperties() {
    }

    protected ConnectionProperties(Long dbId, String colorScheme, Integer fontSize, String charset, SnippetItem startupSnippet) {
        mDbId = dbId;
        mColorScheme = colorScheme;
        mFontSize = fontSize;
        mCharset = charset;
        mStartupSnippet = startupSnippet;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ConnectionProperties(Parcel in) {
        // Boxed values go through readValue, so a null id or font size survives the parcel.
        mDbId = (Long) in.readValue(Long.class.getClassLoader());
        mColorScheme = in.readString();
        mFontSize = (Integer) in.readValue(Integer.class.getClassLoader());
        mCharset = in.readString();
        mStartupSnippet = in.readParcelable(SnippetItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mDbId);
        dest.writeString(mColorScheme);
        dest.writeValue(mFontSize);
        dest.writeString(mCharset);
        // writeParcelable also writes the class name, so a null snippet or a subclass reads back
        // correctly.
        dest.writeParcelable(mStartupSnippet, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fills only the settings left unset here from the given (group) properties; values set here
     * always win.
     */
    public void patchConfig(ConnectionProperties other) {
        // Null group properties leave every setting as it is.
        if (other == null) {
            return;
        }
        if (mColorScheme == null) {
            mColorScheme = other.getColorScheme();
        }
        if (mFontSize == null) {
            mFontSize = other.getFontSize();
        }
        // For the charset an empty string counts as unset too, while the colour scheme is filled
        // only when it is null. For example, "" as charset is replaced, but "" as colour scheme
        // stays.
        if (TextUtils.isEmpty(mCharset)) {
            mCharset = other.getCharset();
        }
        if (mStartupSnippet == null) {
            // The group's snippet object is taken as is, so both properties hold the same
            // instance.
            mStartupSnippet = other.getStartupSnippet();
        }
    }

    /**
     * The charset a host in the given group inherits from it and its ancestors, or null.
     */
    public String getMergedCharset(long groupId) {
        // The result comes only from the groups; this instance's own values play no part. The
        // chain is collected again on every call.
        ConnectionProperties inherited = collectGroupProperties(groupId);
        return inherited != null ? inherited.getCharset() : null;
    }

    public String getMergedColorScheme(long groupId) {
        ConnectionProperties inherited = collectGroupProperties(groupId);
        return inherited != null ? inherited.getColorScheme() : null;
    }

    /**
     * Gives null when the group chain resolves to local or none.
     */
    public Integer getMergeFontSize(long groupId) {
        ConnectionProperties inherited = collectGroupProperties(groupId);
        return inherited != null ? inherited.getFontSize() : null;
    }

    /**
     * What the group chain gives these properties: ssh and telnet settings merge their own kind;
     * other kinds take the ssh settings when the groups have any, else the telnet ones.
     */
    protected ConnectionProperties collectGroupProperties(long groupId) {
        // local and none give no group properties, so every getMerged method returns null for
        // them.
        switch (ConnectionTypeResolver.resolveConnectionType(groupId)) {
            // both_ssh_telnet falls through to the ssh merger.
            case both_ssh_telnet:
            case ssh:
                return SshHostConfigMerger.collectSshProperties(groupId);
            case telnet:
                return TelnetHostConfigMerger.collectTelnetProperties(groupId);
            default:
                return null;
        }
    }

    public Long getDbId() {
        return mDbId;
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

    public SnippetItem getStartupSnippet() {
        return mStartupSnippet;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public void setStartupSnippet(SnippetItem startupSnippet) {
        mStartupSnippet = startupSnippet;
    }
}
