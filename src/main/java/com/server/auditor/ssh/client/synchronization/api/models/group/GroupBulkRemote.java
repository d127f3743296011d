/*
 * Adds the group's server id, serialized as "id", to the group bulk body, and supplies
 * BULK_CREATOR to build it from a GroupDBModel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class GroupBulkRemote extends GroupBulk {
    public static final BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel>() {
                @Override
                public GroupBulk createItem(GroupDBModel item) {
                    // Same as the local creator, except that getIdOnServer() fills the
                    // constructor's localId parameter, so mId here holds the server id.
                    Validate.notNull(item);
                    return new GroupBulkRemote(item.getTitle(),
                            item.getSshConfigId(),
                            item.getTelnetConfigId(),
                            item.getParentGroupId(),
                            item.getIdOnServer(),
                            item.getUpdatedAtTime(),
                            item.isShared());
                }
            };

    @SerializedName("id")
    @Expose
    private Long mId;

    /**
     * The parameter named localId receives the server id and is stored in the field serialized as
     * "id".
     */
    public GroupBulkRemote(String label,
                           Long sshConfigId,
                           Long telnetConfigId,
                           Long groupId,
                           Long localId,
                           String updatedAt,
                           boolean isShared) {

        super(label, sshConfigId, telnetConfigId, groupId, updatedAt, isShared);
        mId = localId;
    }

    public Long getId() {
        return mId;
    }

    /**
     * Builds a body with no config or parent references; with all three null, no database lookups
     * run.
     */
    public GroupBulkRemote(String label, long localId, String updatedAt, boolean isShared) {
        super(label, null, null, null, updatedAt, isShared);
        mId = localId;
    }
}
