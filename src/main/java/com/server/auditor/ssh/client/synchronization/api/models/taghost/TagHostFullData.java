/*
 * Reads one tag-to-host link from a bulk response. The tag and host arrive as WithRecourseId
 * references carrying server ids. The getters turn each into an Integer, or into null when the
 * reference itself is absent, so a missing end never reads as id 0.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.Shareable;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

/**
 * A link of a tag to a host as the server sends it, with the server ids of both ends.
 */
public class TagHostFullData implements Shareable {

    @Expose
    @SerializedName("id")
    private long mId;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("tag")
    private WithRecourseId mTag;

    @Expose
    @SerializedName("host")
    private WithRecourseId mHost;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    /**
     * May be null, because it is boxed; BulkDataMergeService picks the team key only for TRUE and
     * the personal keys otherwise.
     */
    @Expose
    @SerializedName("is_shared")
    private Boolean isShared;

    public long getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    /**
     * Gives the server id of the host, which still has to be mapped to a local row before storing.
     */
    public Integer getHostId() {
        return mHost != null ? mHost.getId() : null;
    }

    public Integer getTagId() {
        return mTag != null ? mTag.getId() : null;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }
}
