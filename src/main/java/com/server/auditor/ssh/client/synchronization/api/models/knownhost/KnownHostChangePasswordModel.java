/*
 * Serializes one known-hosts entry for a re-encryption upload, with a fixed set name and the
 * server id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KnownHostChangePasswordModel extends KnownHost {

    @Expose
    @SerializedName("set_name")
    private final String mSetName = "knownhost_set";

    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    /**
     * Copies the entry's fields from the row; the server id is passed in separately.
     */
    public KnownHostChangePasswordModel(KnownHostsDBModel knownHostsDBModel, long idOnServer) {
        super(knownHostsDBModel);
        mIdOnServer = idOnServer;
    }

    public KnownHostChangePasswordModel() {
    }
}
