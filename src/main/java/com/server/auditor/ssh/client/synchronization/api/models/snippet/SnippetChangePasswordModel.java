/*
 * Snippet payload sent with a change-password request, carrying the snippet fields, its server id
 * and a fixed set name.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnippetChangePasswordModel extends Snippet {

    @Expose
    @SerializedName(value = "id")
    private long mIdOnServer;

    /**
     * Final and initialized, so every payload carries this set_name, which Gson writes because it
     * is neither static nor transient.
     */
    @Expose
    @SerializedName(value = "set_name")
    private final String mSetName = "snippet_set";

    public SnippetChangePasswordModel() {
    }

    public SnippetChangePasswordModel(String label, String expression, Boolean autoClose,
                                      long idOnServer, Boolean isShared) {
        super(label, expression, autoClose, isShared);
        mIdOnServer = idOnServer;
    }
}
