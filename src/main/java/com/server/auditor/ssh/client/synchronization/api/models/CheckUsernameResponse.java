package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a user name check: true when the name is free.
 */
public class CheckUsernameResponse {

    /**
     * Gson leaves this false when the answer has no "result" field, so a missing field reads as a
     * name that is not free.
     */
    @Expose
    @SerializedName("result")
    private boolean mResult;

    public boolean getResult() {
        return mResult;
    }
}
