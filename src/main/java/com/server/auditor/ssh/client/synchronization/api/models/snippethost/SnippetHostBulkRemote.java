/*
 * Adds the server id, serialized as id, to a snippet-host bulk item. It also exposes BULK_CREATOR,
 * the BulkApiAdapter.BulkItemCreator that builds such an item from a SnippetHostDBModel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.Validate;

public class SnippetHostBulkRemote extends SnippetHostBulk {
    @Expose
    @SerializedName("id")
    private Long mId;

    public static final BulkApiAdapter.BulkItemCreator<SnippetHostBulk,SnippetHostDBModel> BULK_CREATOR
            = new BulkApiAdapter.BulkItemCreator<SnippetHostBulk, SnippetHostDBModel>() {
        @Override
        public SnippetHostBulk createItem(SnippetHostDBModel item) {
            Validate.notNull(item);
            return new SnippetHostBulkRemote(
                item.getSnippetId(),
                item.getHostId(),
                item.getIdOnServer(),
                item.getUpdatedAtTime()
            );
        }
    };

    public SnippetHostBulkRemote(Long snippetId, Long hostId, Long id,String updatedAt) {
        super(snippetId, hostId, updatedAt);
        mId = id;
    }

    public Long getId() {
        return mId;
    }
}
