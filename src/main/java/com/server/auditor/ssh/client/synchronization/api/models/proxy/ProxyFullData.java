/*
 * Proxy as received in full from the server, carrying the server id, an optional local id, an
 * identity reference and the update time. It has only the implicit constructor, so its fields are
 * filled by deserialization and read back through the getters.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class ProxyFullData extends Proxy implements CryptoErrorInterface {

    @Expose
    @SerializedName(value = "local_id")
    private Long mLocalId;

    /**
     * Primitive int, so an absent id reads as 0, while the bulk models use Long.
     */
    @Expose
    @SerializedName(value = "id")
    private int mId;

    /**
     * Read as a WithRecourseId, unlike the Object holding a Long or a String that ProxyBulk sends.
     */
    @Expose
    @SerializedName(value = "identity")
    private WithRecourseId mIdentityId;

    @Expose
    @SerializedName(value = "updated_at")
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

    /**
     * Returns the same field as getUpdatedAt.
     */
    public String getUpdatedTime() {
        return mUpdatedAt;
    }
}
