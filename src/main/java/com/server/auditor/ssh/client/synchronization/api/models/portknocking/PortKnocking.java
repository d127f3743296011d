/*
 * Holds a port-knocking entry as a label and a knocking expression, both marked @Encrypted, and
 * serves as the base for the bulk, change-password and full-data variants. It can be built empty,
 * from the two strings, or from a PortKnockingDBModel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnocking {

    @Expose
    @SerializedName("label")
    @Encrypted
    public String mLabel;
    @Expose
    @SerializedName("knocking")
    @Encrypted
    public String mKnocking;

    public String getKnocking() {
        return this.mKnocking;
    }

    public String getLabel() {
        return this.mLabel;
    }


    public PortKnocking() {
    }

    public PortKnocking(String label, String knocking) {
        this.mLabel = label;
        this.mKnocking = knocking;
    }

    /**
     * The model's title becomes the label and its expression becomes the knocking string.
     */
    public PortKnocking(PortKnockingDBModel portKnockingDBModel) {
        this.mLabel = portKnockingDBModel.getTitle();
        this.mKnocking = portKnockingDBModel.getExpression();
    }
}
