package com.server.auditor.ssh.client.synchronization.api.submodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A reference from one synced item to another, as the server sends it: the server id of the
 * referenced item.
 */
public class WithRecourseId {

    /**
     * An int, so a reference sent without an id reads as 0.
     */
    @Expose
    @SerializedName("id")
    private int mId;

    public int getId() {
        return mId;
    }
}
