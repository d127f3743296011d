/*
 * Receives a full port-knocking record from the server. Besides the label and expression, it
 * carries the host reference, the server id, an optional local id and the update time. There are
 * no setters or constructors for these fields, so they are filled by Gson.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class PortKnockingFullData extends PortKnocking implements CryptoErrorInterface {

    @Expose
    @SerializedName("host")
    private WithRecourseId mHost;
    /**
     * A primitive int, so it reads 0 when the JSON has no id.
     */
    @Expose
    @SerializedName("id")
    private int mId;
    @Expose
    @SerializedName("local_id")
    private Long mLocalId;
    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    public WithRecourseId getHost() {
        return this.mHost;
    }

    @Override
    public int getId() {
        return this.mId;
    }

    public Long getLocalId() {
        return this.mLocalId;
    }

    /**
     * Returns the same field as getUpdatedAt.
     */
    public String getUpdatedTime() {
        return this.mUpdatedAt;
    }

    public String getUpdatedAt() {
        return this.mUpdatedAt;
    }

}
