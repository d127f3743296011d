/*
 * Turns a stored tag-host link into a bulk item keyed by its local database id, which is sent as
 * local_id. The tag and host references beside it are resolved by the superclass.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class TagHostBulkLocal extends TagHostBulk {

    public static final BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel>() {
                @Override
                public TagHostBulk createItem(TagHostDBModel item) {
                    // Fails at once on a null row; otherwise passes the row's tag id, host id,
                    // database id, update time and shared flag in constructor order.
                    Validate.notNull(item);
                    return new TagHostBulkLocal(item.getTagId(), item.getHostId(), item.getIdInDatabase(),
                            item.getUpdatedAtTime(), item.isShared());
                }
            };

    @SerializedName("local_id")
    @Expose
    private Long mId;

    public TagHostBulkLocal(Long tagId, Long hostId, Long id, String updateAt, boolean isShared) {
        super(tagId, hostId, updateAt, isShared);
        mId = id;
    }

    public Long getId() {
        return mId;
    }

}
