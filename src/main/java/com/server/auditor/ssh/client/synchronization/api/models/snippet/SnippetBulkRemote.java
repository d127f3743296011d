/*
 * Bulk snippet item keyed by the server id, sent as id. Its BULK_CREATOR mirrors the local one,
 * building each item from a SnippetDBModel for a BulkApiAdapter.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class SnippetBulkRemote extends SnippetBulk {

    public static final BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel>() {
                @Override
                public SnippetBulk createItem(SnippetDBModel item) {
                    // Rejects a null item with a NullPointerException before any getter runs.
                    Validate.notNull(item);
                    return new SnippetBulkRemote(item.getTitle(), item.getExpression(),
                            item.getCloseAfterRunDefault(), item.getIdOnServer(),
                            item.getUpdatedAtTime(), item.isShared());
                }
            };

    @Expose
    @SerializedName(value = "id")
    private Long mId;


    public SnippetBulkRemote(String label, String expression, Boolean autoClose, Long id,
                             String updateTime, Boolean isShared) {
        super(label, expression, autoClose, updateTime, isShared);
        mId = id;
    }
}
