/*
 * Models one command-history entry as Gson reads and writes it: a local id, a timestamp string and
 * the command text. Gson fills it through the empty constructor, code builds it with the
 * three-argument one, and it has no setters.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

public class HistoryBaseModel {
    @SerializedName("local_id")
    private Integer mLocalId;

    @SerializedName("timestamp")
    private String mTimestamp;

    @SerializedName("command")
    private String mCommand;

    public HistoryBaseModel() {
    }

    public String getCommand() {
        return mCommand;
    }

    public Integer getLocalId() {
        return mLocalId;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public HistoryBaseModel(Integer localId, String timestamp, String command) {
        this.mLocalId = localId;
        this.mTimestamp = timestamp;
        this.mCommand = command;
    }
}
