/*
 * Receives one identity as returned by the server; Gson fills every field, since the class has no
 * setters and only a no-arg constructor. It exposes both the server id and the local id, and the
 * ssh key arrives as a nested object rather than a plain id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IdentityFullData extends IdentityWithoutForeign implements CryptoErrorInterface {

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("ssh_key")
    private WithRecourseId mSshKeyId;

    @Expose
    @SerializedName("is_visible")
    private boolean mIsVisible;

    /**
     * Used by Gson; without JSON input every field keeps its default.
     */
    public IdentityFullData() {
    }

    @Override
    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public WithRecourseId getSshKeyId() {
        return mSshKeyId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public boolean isVisible() {
        return mIsVisible;
    }
}
