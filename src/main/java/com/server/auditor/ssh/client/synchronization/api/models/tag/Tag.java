/*
 * Holds a tag's label, update time and shared flag for sync, with only the label marked
 * @Encrypted. It is the base class for the bulk, change-password and full-data tag models.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public class Tag implements Shareable {
    @Expose
    @SerializedName("label")
    @Encrypted
    public String mLabel;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    @Expose
    @SerializedName("is_shared")
    private Boolean isShared;

    public Tag() {
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    /**
     * The shared flag comes in as a primitive boolean, so objects built here always have a
     * non-null shared flag.
     */
    public Tag(String label, String updatedAt, boolean isShared) {
        this.isShared = isShared;
        mLabel = label;
        mUpdatedAt = updatedAt;
    }

    /**
     * Copies only the title, so the update time and shared flag stay null; Gson omits null fields
     * unless it is set up to serialize nulls.
     */
    public Tag(TagDBModel tagDBModel) {
        mLabel = tagDBModel.getTitle();
    }
}
