/*
 * Describes a proxy (type, host, port and login identity) that an ssh connection goes through. It
 * can be built from explicit values, from a ProxyDBModel row or from a Parcel. The type travels as
 * its enum name, both in the database and in the Parcel. A proxy built from explicit values has no
 * database id, and getId reports -1 until setId is called.
 */
package com.server.auditor.ssh.client.models.proxy;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.models.Identity;

/**
 * An http or socks proxy that an ssh connection goes through, with the identity it logs in with.
 */
public class Proxy implements Parcelable {

    public static final Parcelable.Creator<Proxy> CREATOR = new Parcelable.Creator<Proxy>() {
        @Override
        public Proxy createFromParcel(Parcel in) {
            return new Proxy(in);
        }

        @Override
        public Proxy[] newArray(int size) {
            return new Proxy[size];
        }
    };

    /**
     * Null until the proxy is stored or an id is set.
     */
    private Long mDbId;
    private ProxyType mType;
    private String mHost;
    private int mPort;
    private Identity mIdentity;

    public Proxy(ProxyType type, String host, int port, Identity identity) {
        mType = type;
        mHost = host;
        mPort = port;
        mIdentity = identity;
    }

    /**
     * A stored proxy with the identity its row was read with; an unknown type name leaves the
     * type null.
     */
    public Proxy(ProxyDBModel model) {
        this(parseType(model.getType()), model.getHost(), model.getPort(), model.getIdentity());
        // The id is set after the delegated constructor, because that constructor leaves it null.
        mDbId = model.getIdInDatabase();
    }

    protected Proxy(Parcel in) {
        mDbId = (Long) in.readValue(Long.class.getClassLoader());
        String type = in.readString();
        // Only names written by writeToParcel arrive here, so valueOf meets either a real constant
        // name or null.
        mType = type != null ? ProxyType.valueOf(type) : null;
        mHost = in.readString();
        mPort = in.readInt();
        mIdentity = in.readParcelable(Identity.class.getClassLoader());
    }

    private static ProxyType parseType(String name) {
        // Compares names by hand instead of calling valueOf, so a null or unknown name returns
        // null rather than throwing.
        for (ProxyType type : ProxyType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mDbId);
        dest.writeString(mType != null ? mType.name() : null);
        dest.writeString(mHost);
        dest.writeInt(mPort);
        dest.writeParcelable(mIdentity, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns -1 when the proxy is not stored.
     */
    public long getId() {
        // Turns a missing id into -1, which the ssh config's "id above zero" checks treat as not
        // stored.
        return mDbId == null ? -1 : mDbId;
    }

    public void setId(Long id) {
        mDbId = id;
    }

    public ProxyType getType() {
        return mType;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * "type host:port", as the history shows it.
     */
    @Override
    public String toString() {
        return mType + " " + mHost + ":" + mPort;
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }
}
