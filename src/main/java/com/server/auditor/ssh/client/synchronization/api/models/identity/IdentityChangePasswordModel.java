/*
 * Serializes one identity for a re-encryption upload, pairing its fields with a fixed set name and
 * the server id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IdentityChangePasswordModel extends IdentityWithoutForeign {

    @Expose
    @SerializedName("set_name")
    private final String mSetName = "identity_set";

    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    public IdentityChangePasswordModel(String username, String label, String password, long remoteId, Boolean isShared) {
        super(username, label, password, isShared);
        mIdOnServer = remoteId;
    }

    /**
     * No-arg constructor for Gson; it leaves the inherited fields null and the id at 0.
     */
    public IdentityChangePasswordModel() {
    }
}
