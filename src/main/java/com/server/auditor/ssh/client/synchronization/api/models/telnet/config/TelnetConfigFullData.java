/*
 * Holds one telnet settings record as received from the server. On top of the shared settings
 * fields, it carries the server id, local id, identity reference object and update time.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class TelnetConfigFullData extends TelnetConfigWithoutForeign implements CryptoErrorInterface {

    /**
     * This is a primitive int, so a record without an id reads as 0 rather than null.
     */
    @SerializedName("id")
    @Expose
    private int mId;

    @SerializedName("local_id")
    @Expose
    private Long mLocalId;

    @SerializedName("identity")
    @Expose
    private WithRecourseId mIdentityId;

    @SerializedName("updated_at")
    @Expose
    private String mUpdatedAt;

    @Override
    public int getId() {
        return mId;
    }

    public WithRecourseId getIdentityId() {
        return mIdentityId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

}
