package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Asks the server whether a user name (an email address) is free to register.
 */
public class CheckUsernameModel {

    @Expose
    @SerializedName("username")
    private String mUsername;

    /**
     * There is no getter; the name is set here only to be sent as JSON.
     */
    public CheckUsernameModel(String username) {
        mUsername = username;
    }
}
