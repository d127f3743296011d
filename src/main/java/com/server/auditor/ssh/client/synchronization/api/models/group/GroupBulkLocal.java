/*
 * Adds the group's local database id, serialized as "local_id", to the group bulk body, and
 * supplies BULK_CREATOR to build it from a GroupDBModel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class GroupBulkLocal extends GroupBulk {
    /**
     * Fails fast on a null item, then passes the title, config ids, parent id and database id. The
     * superclass constructor does the remote-id lookups for each non-null reference.
     */
    public static final BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel>() {
                @Override
                public GroupBulk createItem(GroupDBModel item) {
                    Validate.notNull(item);
                    return new GroupBulkLocal(item.getTitle(),
                            item.getSshConfigId(),
                            item.getTelnetConfigId(),
                            item.getParentGroupId(),
                            item.getIdInDatabase(),
                            item.getUpdatedAtTime(),
                            item.isShared());
                }
            };

    @SerializedName("local_id")
    @Expose
    private Long mId;

    public GroupBulkLocal(String label,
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
     * Passes null for both configs and the parent group, so the superclass skips every lookup. The
     * body carries only the label, shared flag, update time and local id; the primitive long here
     * cannot be null.
     */
    public GroupBulkLocal(String label, long localId, String updatedAt, boolean isShared) {
        super(label, null, null, null, updatedAt, isShared);
        mId = localId;
    }
}
