/*
 * Snippet payload for bulk sync, adding updated_at, taken either from an argument or from the
 * SnippetDBModel's update time.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

public class SnippetBulk extends Snippet {

    @Expose
    @SerializedName(value = "updated_at")
    public String mUpdatedAt;

    /**
     * Leaves every field null, for deserialization or for filling in later.
     */
    public SnippetBulk() {
    }

    public SnippetBulk(String title, String expression, Boolean autoClose, String updatedAt,
                       Boolean isShared) {
        super(title, expression, autoClose, isShared);
        mUpdatedAt = updatedAt;
    }

    public SnippetBulk(SnippetDBModel snippet) {
        super(snippet);
        mUpdatedAt = snippet.getUpdatedAtTime();
    }
}
