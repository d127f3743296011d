/*
 * Reads one group from a bulk response, with its parent group and configs referenced by server id.
 * It also implements IParentGroup, widening its own id and its parent's to Long so
 * ReorderGroupUtil can put groups in parent-first order. A group with no parent, or whose parent
 * is not in the list, counts as a root.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

/**
 * A group as the server sends it: server id, local id for a group just created from this device,
 * and references to its parent group and configs.
 */
public class GroupFullData extends GroupWithoutForeign implements IParentGroup, CryptoErrorInterface {

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("ssh_config")
    private WithRecourseId mSshConfig;

    @Expose
    @SerializedName("telnet_config")
    private WithRecourseId mTelnetConfig;

    /**
     * Null for a top-level group, which makes parentGroupId return null.
     */
    @Expose
    @SerializedName("parent_group")
    private WithRecourseId mParentGroup;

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

    public WithRecourseId getSshConfig() {
        return mSshConfig;
    }

    public WithRecourseId getTelnetConfig() {
        return mTelnetConfig;
    }

    public WithRecourseId getParentGroup() {
        return mParentGroup;
    }

    @Override
    public Long currentId() {
        return (long) mId;
    }

    @Override
    public Long parentGroupId() {
        // Example: group 7 with parent_group {"id": 3} gives currentId 7 and parentGroupId 3, so
        // reordering places group 3 before group 7 when both are in the list.
        return mParentGroup != null ? (long) mParentGroup.getId() : null;
    }
}
