/*
 * Adds the local database id, serialized as local_id, to a snippet-host bulk item. It also exposes
 * BULK_CREATOR, the BulkApiAdapter.BulkItemCreator that turns a SnippetHostDBModel into such an
 * item.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.Validate;

public class SnippetHostBulkLocal extends SnippetHostBulk {
    @Expose
    @SerializedName("local_id")
    private Long mId;

    public static final BulkApiAdapter.BulkItemCreator<SnippetHostBulk,SnippetHostDBModel> BULK_CREATOR
            = new BulkApiAdapter.BulkItemCreator<SnippetHostBulk, SnippetHostDBModel>() {
        // A null model fails here through Validate.notNull. Otherwise the item is built from the
        // model's snippet id, host id, database id and updated-at time, and the superclass
        // constructor still rewrites ids it cannot find by remote id.
        @Override
        public SnippetHostBulk createItem(SnippetHostDBModel item) {
            Validate.notNull(item);
            return new SnippetHostBulkLocal(
                item.getSnippetId(),
                item.getHostId(),
                item.getIdInDatabase(),
                item.getUpdatedAtTime()
            );
        }
    };

    public SnippetHostBulkLocal(Long snippetId, Long hostId, Long id, String updatedAt) {
        super(snippetId, hostId, updatedAt);
        mId = id;
    }

    public Long getId() {
        return mId;
    }
}
