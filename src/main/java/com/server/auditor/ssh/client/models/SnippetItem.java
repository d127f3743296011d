/*
 * Holds a snippet's title, script and id, flags for sending a newline after the script and for
 * closing after a run, and a shared flag. An item is built from given values, from a database row,
 * as a copy of another item, or from a parcel that carries all six fields in a fixed order. Only
 * the script and the execute flag can change after construction.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;

/**
 * A command script with its title, as shown in lists and run on hosts or at session start.
 */
public class SnippetItem implements Parcelable {

    public static final Parcelable.Creator<SnippetItem> CREATOR = new Parcelable.Creator<SnippetItem>() {
        @Override
        public SnippetItem createFromParcel(Parcel in) {
            return new SnippetItem(in);
        }

        @Override
        public SnippetItem[] newArray(int size) {
            return new SnippetItem[size];
        }
    };

    private String mTitle;
    private String mScript;
    private long mId;
    /**
     * Whether a newline follows the script when it is sent, so the shell runs it.
     */
    private boolean mExecute;
    /**
     * No setter exists, so this flag is fixed once the item is built.
     */
    private boolean mCloseAfterRun;
    /**
     * Only the row and copy constructors set this; the value-based constructors leave it false.
     */
    protected boolean isShared;

    public SnippetItem(String title, String script, long id) {
        mTitle = title;
        mScript = script;
        // Both run flags start false here.
        mId = id;
    }

    public SnippetItem(String script, long id) {
        // An item made from a script alone has a null title.
        this(null, script, id);
    }

    public SnippetItem(String title, String script, long id, boolean execute) {
        this(title, script, id);
        mExecute = execute;
    }

    public SnippetItem(SnippetDBModel model) {
        this(model.getTitle(), model.getExpression(), model.getIdInDatabase());
        // Close-after-run takes the row's default, while execute is not read from the row and
        // stays false.
        mCloseAfterRun = model.getCloseAfterRunDefault();
        isShared = model.isShared();
    }

    public SnippetItem(SnippetItem other) {
        // Every field is a string, long or boolean, so changing the copy's script or execute flag
        // leaves the original unchanged.
        this(other.mTitle, other.mScript, other.mId, other.mExecute);
        mCloseAfterRun = other.mCloseAfterRun;
        isShared = other.isShared;
    }

    protected SnippetItem(Parcel in) {
        // The field order must match writeToParcel exactly: title, script, id, then the three flag
        // bytes.
        mTitle = in.readString();
        mScript = in.readString();
        mId = in.readLong();
        mExecute = in.readByte() != 0;
        mCloseAfterRun = in.readByte() != 0;
        isShared = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mScript);
        dest.writeLong(mId);
        dest.writeByte(mExecute ? (byte) 1 : (byte) 0);
        dest.writeByte(mCloseAfterRun ? (byte) 1 : (byte) 0);
        dest.writeByte(isShared ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getScript() {
        return mScript;
    }

    public void setScript(String script) {
        mScript = script;
    }

    public boolean isExecute() {
        return mExecute;
    }

    public void setExecute(boolean execute) {
        mExecute = execute;
    }

    public boolean isCloseAfterRun() {
        return mCloseAfterRun;
    }
}
