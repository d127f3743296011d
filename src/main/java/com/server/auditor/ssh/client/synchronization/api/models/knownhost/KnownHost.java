/*
 * Holds one known-hosts entry: hostnames and public key, both marked for encryption, plus a marker
 * and a comment kept as plain text. Subclasses build it from raw values, from a database row, or
 * through Gson.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

abstract public class KnownHost {
    /**
     * Serialized as hostnames, although the Java name is singular.
     */
    @Encrypted
    @Expose
    @SerializedName("hostnames")
    public String mHostname;

    @Encrypted
    @Expose
    @SerializedName("key")
    public String mPublicKey;

    @Expose
    @SerializedName("marker")
    public String mMarker;

    @Expose
    @SerializedName("comment")
    public String mComment;


    public KnownHost(String hostname, String publicKey, String marker, String comment) {
        mHostname = hostname;
        mPublicKey = publicKey;
        mMarker = marker;
        mComment = comment;
    }

    /**
     * Copies the four values from a database row; a null row throws NullPointerException at the
     * first getter.
     */
    public KnownHost(KnownHostsDBModel knownHostsDBModel) {
        mHostname = knownHostsDBModel.getHostname();
        mPublicKey = knownHostsDBModel.getPublicKey();
        mMarker = knownHostsDBModel.getMarker();
        mComment = knownHostsDBModel.getComment();
    }

    /**
     * For Gson and for subclasses whose no-arg constructors rely on it.
     */
    public KnownHost() {
    }

    public String getComment() {
        return mComment;
    }

    public String getHostname() {
        return mHostname;
    }

    public String getMarker() {
        return mMarker;
    }

    public String getPublicKey() {
        return mPublicKey;
    }
}
