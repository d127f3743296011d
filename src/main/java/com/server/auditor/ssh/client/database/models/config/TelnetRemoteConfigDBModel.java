/*
 * Maps one telnet settings row between a database Cursor and ContentValues. The Cursor constructor
 * reads each column into a boxed field. toContentValues writes the same columns back on top of the
 * ones the SyncableModel base adds, and the getters and setters sit in between. Boxed types let
 * every setting be null, and a null is carried both ways.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.SyncableModel;

/**
 * A row of telnet_config: the telnet settings of a host or group and the identity it points to.
 */
public class TelnetRemoteConfigDBModel extends SyncableModel {

    private Integer mPort;
    private String mColorScheme;
    private Integer mFontSize;
    private String mCharset;
    private Long mIdentityId;
    private Boolean mIsCursorBlink;

    public TelnetRemoteConfigDBModel() {
    }

    /**
     * Reads the row at the cursor's current position, after the base constructor has read the
     * shared sync columns. The numeric, id and boolean columns go through SshRemoteConfigDBModel's
     * helpers. The two text columns are read straight, so a NULL text cell gives null.
     */
    public TelnetRemoteConfigDBModel(Cursor cursor) {
        super(cursor);
        mPort = SshRemoteConfigDBModel.getIntOrNull(cursor, "port");
        mColorScheme = cursor.getString(cursor.getColumnIndex("color_schema"));
        mFontSize = SshRemoteConfigDBModel.getIntOrNull(cursor, "font_size");
        mCharset = cursor.getString(cursor.getColumnIndex("charset"));
        mIdentityId = SshRemoteConfigDBModel.getLongOrNull(cursor, "identity_id");
        mIsCursorBlink = SshRemoteConfigDBModel.getBooleanOrNull(cursor, "is_cursor_blink");
    }

    @Override
    public ContentValues toContentValues() {
        // The column names here must match those the Cursor constructor reads, including the
        // spelling color_schema. ContentValues.put stores a null field as an SQL NULL rather than
        // leaving the column out.
        ContentValues cv = super.toContentValues();
        cv.put("port", mPort);
        cv.put("color_schema", mColorScheme);
        cv.put("font_size", mFontSize);
        cv.put("charset", mCharset);
        cv.put("identity_id", mIdentityId);
        cv.put("is_cursor_blink", mIsCursorBlink);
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

    public Boolean isIsCursorBlink() {
        return mIsCursorBlink;
    }

    public void setIsCursorBlink(Boolean isCursorBlink) {
        mIsCursorBlink = isCursorBlink;
    }
}
