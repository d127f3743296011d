/*
 * Builds bulk sync tag items keyed by the local database id under local_id. Its BULK_CREATOR first
 * records each database model with the tracking manager, then copies the title, id, update time
 * and shared flag into a new item.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import analytics.tracking.core.manager.TrackingManager;

public class TagBulkLocal extends Tag {
    public static final BulkApiAdapter.BulkItemCreator<Tag, TagDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<Tag, TagDBModel>() {
                @Override
                public Tag createItem(TagDBModel item) {
                    // Tracking runs before construction for every converted tag, and the title
                    // becomes the label.
                    TrackingManager.track(item);
                    return new TagBulkLocal(item.getTitle(), item.getIdInDatabase(), item.getUpdatedAtTime(),
                            item.isShared());
                }
            };

    /**
     * This local id is what sets this class apart from the remote variant, which sends the server
     * id under id instead.
     */
    @Expose
    @SerializedName("local_id")
    private Long mId;

    public TagBulkLocal(String label, Long id, String updatedAt, boolean isShared) {
        super(label, updatedAt, isShared);
        mId = id;
    }

    public Long getId() {
        return mId;
    }
}
