/*
 * Packages a port-knocking entry for re-upload with its server id under "id" and the constant set
 * name "portknocking_set". Only the three-argument constructor sets the label, the expression and
 * the id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PortKnockingChangePasswordModel extends PortKnocking {

    @Expose
    @SerializedName("set_name")
    private final String mSetName;
    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    /**
     * Leaves the id at 0 and the label and expression null.
     */
    public PortKnockingChangePasswordModel() {
        this.mSetName = "portknocking_set";
    }

    public PortKnockingChangePasswordModel(String title, String expression, long idOnServer) {
        super(title, expression);
        this.mSetName = "portknocking_set";
        this.mIdOnServer = idOnServer;
    }
}
