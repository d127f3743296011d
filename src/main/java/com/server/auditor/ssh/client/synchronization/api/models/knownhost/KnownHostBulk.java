/*
 * Adds the update time to a known-hosts entry sent in bulk sync, taking it either from a value or
 * from a database row.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KnownHostBulk extends KnownHost {

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public KnownHostBulk(String hostname, String publicKey, String marker, String comment, String updatedAt) {
        super(hostname, publicKey, marker, comment);
        mUpdatedAt = updatedAt;
    }

    /**
     * Reads getUpdatedAtTime from the same row the parent copies from.
     */
    public KnownHostBulk(KnownHostsDBModel knownHostsDBModel) {
        super(knownHostsDBModel);
        mUpdatedAt = knownHostsDBModel.getUpdatedAtTime();
    }

    /**
     * Leaves every field null.
     */
    public KnownHostBulk() {
    }
}
