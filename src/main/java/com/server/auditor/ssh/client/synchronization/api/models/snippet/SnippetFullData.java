/*
 * Snippet as received in full from the server, with server id, optional local id and update time,
 * filled by deserialization and read through the getters.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;

public class SnippetFullData extends Snippet implements CryptoErrorInterface {

    @Expose
    @SerializedName(value = "local_id")
    private Long mLocalId;

    /**
     * Primitive int, so an absent id reads as 0.
     */
    @Expose
    @SerializedName(value = "id")
    private int mId;

    @Expose
    @SerializedName(value = "updated_at")
    private String mUpdatedAt;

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
     * Returns the same field as getUpdatedAt.
     */
    public String getUpdatedTime() {
        return mUpdatedAt;
    }
}
