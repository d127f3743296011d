/*
 * Builds the JSON body for one tag-to-host link in a bulk sync request, which Gson serializes
 * through the exposed fields. The four-argument constructor looks up the tag and the host by
 * server id in the local database adapters. If either one is missing, its plain id is replaced
 * with a set-prefixed string reference. As a result, the tag and host fields hold either a Long or
 * a String.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public class TagHostBulk implements Shareable {

    @SerializedName("tag")
    @Expose
    private Object mTagId;

    @SerializedName("host")
    @Expose
    private Object mHostId;

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    @SerializedName("is_shared")
    @Expose
    private Boolean isShared;

    /**
     * No-argument constructor that leaves every field null, as used when Gson builds the object
     * itself.
     */
    public TagHostBulk() {}

    public Object getHostId() {
        return mHostId;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public Object getTagId() {
        return mTagId;
    }

    public void setHostId(Object hostId) {
        this.mHostId = hostId;
    }

    public void setTagId(Object tagId) {
        this.mTagId = tagId;
    }

    public TagHostBulk(Long tagId, Long hostId, String updateAt, boolean isShared) {
        mTagId = tagId;
        mHostId = hostId;
        mUpdatedAt = updateAt;
        DbAdapterAbstract dbAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        DbAdapterAbstract tagAdapter = AdapterRegistry.getInstance().getTagDBAdapter();

        // Items not found by their remote id are referenced through their set name
        final HostDBModel hostDBModel = (HostDBModel) dbAdapter.getItemByRemoteId(hostId);
        // A host that is unknown locally by remote id is sent as a reference string, so host id 42
        // becomes "host_set/42".
        if (hostDBModel == null) {
            mHostId = String.format("%s/%s", "host_set", mHostId);
        }

        final TagDBModel tagDBModel = (TagDBModel) tagAdapter.getItemByRemoteId(tagId);
        if (tagDBModel == null) {
            mTagId = String.format("%s/%s", "tag_set", mTagId);
        }
        this.isShared = isShared;
    }
}
