/*
 * Fixed record of an accepted server key: its row id, the host name, the key text and whether a
 * stored host has that address. It is parcelled field by field, and both directions must keep the
 * same order.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A server key the user accepted, as the known hosts screens list it.
 */
public class KnownHost implements Parcelable {

    public static final Parcelable.Creator<KnownHost> CREATOR = new Parcelable.Creator<KnownHost>() {
        @Override
        public KnownHost createFromParcel(Parcel in) {
            return new KnownHost(in);
        }

        @Override
        public KnownHost[] newArray(int size) {
            return new KnownHost[size];
        }
    };

    private final long mId;
    private final String mHost;
    private final String mKey;
    private final boolean mIsInHosts;

    /**
     * @param host      the host name as stored, possibly "[address]:port"
     * @param isInHosts whether a stored host has this address
     */
    public KnownHost(long id, String host, String key, boolean isInHosts) {
        mId = id;
        mHost = host;
        mKey = key;
        mIsInHosts = isInHosts;
    }

    protected KnownHost(Parcel in) {
        // Reads in the order writeToParcel writes: id, host, key, flag. Changing one side without
        // the other shifts every later field.
        mId = in.readLong();
        mHost = in.readString();
        mKey = in.readString();
        // The flag travels as a byte; any nonzero byte reads back as true.
        mIsInHosts = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mHost);
        dest.writeString(mKey);
        // Writes 1 for true and 0 for false, which is what the parcel constructor expects.
        dest.writeByte(mIsInHosts ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return mId;
    }

    public String getHost() {
        return mHost;
    }

    public String getKey() {
        return mKey;
    }

    public boolean getIsInHosts() {
        return mIsInHosts;
    }
}
