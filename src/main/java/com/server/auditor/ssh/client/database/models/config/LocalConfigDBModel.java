/*
 * Holds one row of local terminal settings and converts it between a database Cursor row and
 * ContentValues using the same column names. Fields whose column is NULL stay Java null, and
 * toContentValues writes them back as NULL. The row id is read from the cursor but never written
 * out, so inserts and updates rely on the database for it.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.callbacks.ContentValuesConvertible;

public class LocalConfigDBModel implements ContentValuesConvertible {

    /**
     * Primitive, so it is 0 for a model built with the value constructor until setId is called.
     */
    private long mId;
    private Integer mFontSize;
    private String mColorScheme;
    private String mCharset;
    private Long mStartupSnippetId = null;
    private String mLocalShellPath;
    private String[] mLocalShellArgc;

    /**
     * Builds a model that has no row yet; mId keeps its default 0.
     */
    public LocalConfigDBModel(Integer fontSize, String colorScheme, String charset, Long startupSnippetId, String localShellPath, String[] localShellArgc) {
        mFontSize = fontSize;
        mColorScheme = colorScheme;
        mCharset = charset;
        mStartupSnippetId = startupSnippetId;
        mLocalShellPath = localShellPath;
        mLocalShellArgc = localShellArgc;
    }

    /**
     * The cursor must already be on a row that has all seven columns named below. Each isNull
     * check leaves the field null instead of taking the 0 or empty value a getter would return for
     * NULL.
     */
    public LocalConfigDBModel(Cursor cursor){
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        if (!cursor.isNull(cursor.getColumnIndex("font_size")))
            mFontSize = cursor.getInt(cursor.getColumnIndex("font_size"));
        if (!cursor.isNull(cursor.getColumnIndex("color_schema")))
            mColorScheme = cursor.getString(cursor.getColumnIndex("color_schema"));
        if (!cursor.isNull(cursor.getColumnIndex("charset")))
            mCharset = cursor.getString(cursor.getColumnIndex("charset"));
        if (!cursor.isNull(cursor.getColumnIndex("start_up_snippet_id")))
            mStartupSnippetId = cursor.getLong(cursor.getColumnIndex("start_up_snippet_id"));
        if (!cursor.isNull(cursor.getColumnIndex("local_shell_path")))
            mLocalShellPath = cursor.getString(cursor.getColumnIndex("local_shell_path"));
        if (!cursor.isNull(cursor.getColumnIndex("local_shell_argc"))){
            String localShellArgcStr = cursor.getString(cursor.getColumnIndex("local_shell_argc"));
            // An empty string leaves the array null, the same as a NULL column; for example "-l
            // -i" becomes {"-l", "-i"}.
            if (!TextUtils.isEmpty(localShellArgcStr))
                mLocalShellArgc = localShellArgcStr.split(" ");
        }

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

    public long getId() {
        return mId;
    }

    public String[] getLocalShellArgc() { return mLocalShellArgc; }

    public String getLocalShellPath() { return mLocalShellPath; }

    public Long getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public void setCharset(String charset) {
        this.mCharset = charset;
    }

    public void setColorScheme(String colorScheme) {
        this.mColorScheme = colorScheme;
    }

    public void setFontSize(Integer fontSize) {
        this.mFontSize = fontSize;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public void setLocalShellArgc(String[] mLocalShellArgc) { this.mLocalShellArgc = mLocalShellArgc; }

    public void setLocalShellPath(String mLocalShellPath) { this.mLocalShellPath = mLocalShellPath; }

    public void setStartupSnippetId(Long startupSnippetId) {
        this.mStartupSnippetId = startupSnippetId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        // Passing a null wrapper puts an explicit NULL, so clearing a setting clears its column on
        // update.
        cv.put("font_size", mFontSize);
        cv.put("color_schema", mColorScheme);
        cv.put("charset", mCharset);
        cv.put("start_up_snippet_id", mStartupSnippetId);
        cv.put("local_shell_path", mLocalShellPath);
        // With no arguments the column is left out entirely, so an update leaves the stored value
        // unchanged rather than setting it to NULL.
        if (mLocalShellArgc != null){
            // Stored space-separated, matching how the cursor constructor splits it
            cv.put("local_shell_argc", TextUtils.join(" ", mLocalShellArgc));
        }

        return cv;
    }
}
