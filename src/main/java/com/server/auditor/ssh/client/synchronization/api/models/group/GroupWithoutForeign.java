/*
 * Base for group payloads, holding the fields that reference no other item: the label, marked
 * @Encrypted, and the shared flag, which is returned through Shareable's getShared.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public abstract class GroupWithoutForeign implements Shareable {
    @Encrypted
    @SerializedName("label")
    @Expose
    public String mLabel;

    @SerializedName("is_shared")
    @Expose
    private Boolean isShared;

    public GroupWithoutForeign() {
    }

    public GroupWithoutForeign(String label, boolean isShared) {
        this.mLabel = label;
        this.isShared = isShared;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public void setShared(Boolean shared) {
        isShared = shared;
    }
}
