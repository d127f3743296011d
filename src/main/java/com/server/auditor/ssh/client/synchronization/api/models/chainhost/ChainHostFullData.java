/*
 * Reads one host chain from a bulk response. BulkMergeChainHosts resolves its SSH config and hosts
 * to local row ids and stores it. When local_id is present, the merge writes over that local row;
 * when it is null, the merge stores by server id instead.
 */
package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.Shareable;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

import java.util.ArrayList;
import java.util.List;

/**
 * A host chain as the server sends it: the SSH config it belongs to and the hosts it goes
 * through, in order, by server id.
 */
public class ChainHostFullData implements Shareable {

    @Expose
    @SerializedName("id")
    private long mId;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("ssh_config")
    private WithRecourseId mSshConfig;

    /**
     * Starts empty, so the merge loop runs zero times when the key is absent. Entries keep the
     * order received, and the merge keeps that order in the stored string.
     */
    @Expose
    @SerializedName("hosts_chain")
    private List<WithRecourseId> mHosts = new ArrayList<>();

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    /**
     * Boxed, so it may be null. BulkDataMergeService treats only TRUE as shared, and
     * BulkMergeChainHosts stores null as not shared.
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

    public WithRecourseId getSshConfig() {
        return mSshConfig;
    }

    public List<WithRecourseId> getHosts() {
        return mHosts;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }
}
