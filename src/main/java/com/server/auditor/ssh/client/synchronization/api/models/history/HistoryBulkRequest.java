/*
 * Packs history entries to upload under "objects" and ids to delete under "deleted" into one
 * Gson-serialized bulk body; both lists are stored as given.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryBulkRequest {
    @SerializedName("objects")
    private List<HistoryBaseModel> mObjects;

    @SerializedName("deleted")
    private List<Long> mDeleted;

    public HistoryBulkRequest(List<HistoryBaseModel> objects, List<Long> deleted) {
        this.mObjects = objects;
        this.mDeleted = deleted;
    }
}
