/*
 * Bulk snippet item keyed by the local database id, sent as local_id. BULK_CREATOR is the factory
 * a BulkApiAdapter uses to turn each SnippetDBModel into such an item, passing title, expression,
 * close-after-run default, database id, update time and shared flag.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class SnippetBulkLocal extends SnippetBulk {

    @Expose
    @SerializedName(value = "local_id")
    private Long mId;

    public static final BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel>() {
                @Override
                public SnippetBulk createItem(SnippetDBModel item) {
                    // The database id goes fourth, before the update time; the shared flag must be
                    // non-null because Snippet unboxes it.
                    return new SnippetBulkLocal(item.getTitle(), item.getExpression(),
                            item.getCloseAfterRunDefault(), item.getIdInDatabase(),
                            item.getUpdatedAtTime(), item.isShared());
                }
            };


    public SnippetBulkLocal(String label, String expression, Boolean autoClose, Long id,
                            String updateTime, Boolean isShared) {
        super(label, expression, autoClose, updateTime, isShared);
        mId = id;
    }

    public Long getId() {
        return mId;
    }

    /**
     * Setter for the local id; unlike the remote item, this id can be replaced after construction.
     */
    public void setId(Long id) {
        mId = id;
    }
}
