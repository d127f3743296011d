/*
 * Holds the telnet settings shared by the outgoing bulk items and the incoming full records,
 * mapped to JSON through Gson annotations. The value constructor normalizes the color scheme and
 * the charset. The no-argument constructor leaves every field null for deserialization.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public abstract class TelnetConfigWithoutForeign implements Shareable {

    @SerializedName("color_scheme")
    @Expose
    private String mColorScheme;

    @SerializedName("port")
    @Expose
    private Integer mPort;

    @SerializedName("font_size")
    @Expose
    private Integer mFontSize;

    @SerializedName("cursor_blink")
    @Expose
    private Boolean mCursorBlink;

    @SerializedName("charset")
    @Expose
    private String mCharset;

    @SerializedName("is_shared")
    @Expose
    private Boolean isShared;

    public TelnetConfigWithoutForeign() {}

    public TelnetConfigWithoutForeign(String colorScheme, Integer port, Integer fontSize, String charset,
                                     Boolean cursorBlink, boolean isShared) {
        mColorScheme = colorScheme;
        // Only a non-empty name is lowercased, so "Monokai" becomes "monokai"; null and "" pass
        // through unchanged.
        if (!TextUtils.isEmpty(mColorScheme)){
            mColorScheme = mColorScheme.toLowerCase();
        }
        mPort = port;
        mFontSize = fontSize;
        // A missing charset is sent as an empty string, so getCharset never returns null for
        // objects built by this constructor.
        mCharset = (charset == null) ? "" : charset;
        mCursorBlink = cursorBlink;
        this.isShared = isShared;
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

    public Integer getPort() {
        return mPort;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public Boolean isCursorBlink() {
        return mCursorBlink;
    }

    /**
     * The only setter here; it lets the shared flag change after construction.
     */
    public void setShared(Boolean shared) {
        isShared = shared;
    }
}
