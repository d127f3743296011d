/*
 * Holds the settings for a local shell session: the shell's path and its argument list, on top of
 * the shared terminal settings kept by the parent class. The settings can be built from a path
 * alone, from a database row or from a Parcel. They are written back as a LocalConfigDBModel row
 * by toDBModel. The arguments are kept as an array, while the database stores them as one
 * space-separated string.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * The settings of a local shell: the shell's path and arguments beside the terminal settings.
 */
public class LocalProperties extends ConnectionProperties {

    public static final Parcelable.Creator<LocalProperties> CREATOR = new Parcelable.Creator<LocalProperties>() {
        @Override
        public LocalProperties createFromParcel(Parcel in) {
            return new LocalProperties(in);
        }

        @Override
        public LocalProperties[] newArray(int size) {
            return new LocalProperties[size];
        }
    };

    private String mLocalPath;
    /**
     * Stays null when the row had no arguments, so readers must allow for a null array as well as
     * an empty one.
     */
    private String[] mLocalArgv;

    public LocalProperties() {
    }

    public LocalProperties(String localPath) {
        mLocalPath = localPath;
    }

    /**
     * As read from the host_app view; the arguments come space-separated, as local_config stores
     * them, and an empty string means none.
     */
    public LocalProperties(long dbId, String colorScheme, Integer fontSize, String charset,
                           SnippetItem startupSnippet, String localPath, String localArgv) {
        super(dbId, colorScheme, fontSize, charset, startupSnippet);
        mLocalPath = localPath;
        if (!TextUtils.isEmpty(localArgv)) {
            // Splits on single spaces, so "-l -i" gives ["-l", "-i"], while "a  b" gives ["a", "",
            // "b"].
            mLocalArgv = localArgv.split(" ");
        }
    }

    protected LocalProperties(Parcel in) {
        // The parent's fields must be read first, in the same order that writeToParcel writes
        // them.
        super(in);
        mLocalPath = in.readString();
        mLocalArgv = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mLocalPath);
        dest.writeStringArray(mLocalArgv);
    }

    public LocalConfigDBModel toDBModel() {
        // Only a stored snippet, one with an id above zero, is linked; otherwise the row gets a
        // null snippet id.
        Long startupSnippetId = mStartupSnippet != null && mStartupSnippet.getId() > 0 ? mStartupSnippet.getId() : null;
        return new LocalConfigDBModel(mFontSize, mColorScheme, mCharset, startupSnippetId, mLocalPath, mLocalArgv);
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public String[] getLocalArgv() {
        return mLocalArgv;
    }
}
