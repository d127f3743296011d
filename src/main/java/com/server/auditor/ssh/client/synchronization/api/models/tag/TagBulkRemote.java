/*
 * Builds bulk sync tag items keyed by the server id under id. Its BULK_CREATOR first records each
 * database model with the tracking manager, then copies the title, server id, update time and
 * shared flag into a new item.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import analytics.tracking.core.manager.TrackingManager;

public class TagBulkRemote extends Tag {
    public static final BulkApiAdapter.BulkItemCreator<Tag, TagDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<Tag, TagDBModel>() {
                @Override
                public Tag createItem(TagDBModel item) {
                    // The model is tracked before the item is built, once for each tag converted.
                    TrackingManager.track(item);
                    return new TagBulkRemote(item.getTitle(), item.getIdOnServer(), item.getUpdatedAtTime(),
                            item.isShared());
                }
            };

    /**
     * This field has no getter, so the server id leaves the object only through Gson
     * serialization.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public TagBulkRemote(String label, Long id, String updatedAt, boolean isShared) {
        super(label, updatedAt, isShared);
        mId = id;
    }
}
