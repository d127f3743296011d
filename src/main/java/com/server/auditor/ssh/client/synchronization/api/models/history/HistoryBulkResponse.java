/*
 * Holds the reply to a bulk history sync: history objects, deleted ids and the server's "now"
 * string. It has no setters or constructor arguments, so a getter returns null when its JSON key
 * is missing.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryBulkResponse {
    @SerializedName("deleted")
    private List<Integer> mDeleted;

    @SerializedName("now")
    private String mNow;

    @SerializedName("objects")
    private List<HistoryRemote> mObjects;

    public List<Integer> getDeleted() {
        return mDeleted;
    }

    public String getNow() {
        return mNow;
    }

    public List<HistoryRemote> getObjects() {
        return mObjects;
    }

}
