/*
 * Receives one known-hosts entry from the server, carrying both ids and the update time, and
 * exposes the int id through CryptoErrorInterface.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KnownHostFullData extends KnownHost implements CryptoErrorInterface {

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    /**
     * An int, unlike the Long id in KnownHostBulkRemote.
     */
    @Expose
    @SerializedName("id")
    private int mId;

    /**
     * Allows building an instance directly as well as through Gson.
     */
    public KnownHostFullData(String hostname, String publicKey, String marker, String comment, Long localId, int id, String updatedAt) {
        super(hostname, publicKey, marker, comment);
        mLocalId = localId;
        mId = id;
        mUpdatedAt = updatedAt;
    }

    @Override
    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Used by Gson; all fields start null or 0.
     */
    public KnownHostFullData() {
    }
}
