/*
 * Holds the host fields that refer to no other record: address, label, OS name, icon, interaction
 * date, shared flag and backspace type. Subclasses add ids and links to other records; the empty
 * constructor serves Gson, and the full one maps its arguments before storing them.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.synchronization.api.Shareable;
import com.server.auditor.ssh.client.utils.ConnectionUtils;

public abstract class HostWithoutForeign implements Shareable {

    private static final String DEFAULT_BACKSPACE = "default";
    public static final String LEGACY_BACKSPACE = "legacy";

    @Encrypted
    @Expose
    @SerializedName("address")
    public String mAddress;

    @Expose
    @SerializedName("os_name")
    public String mOsName;

    @Encrypted
    @Expose
    @SerializedName("label")
    public String mLabel;

    @SerializedName("icon")
    public String mIcon;

    @Expose
    @SerializedName("interaction_date")
    private String mInteractionDate;

    @Expose
    @SerializedName("is_shared")
    private Boolean isShared;

    @Expose
    @SerializedName("backspace")
    private String mBackspaceType;

    public HostWithoutForeign() {
    }

    public String getAddress() {
        return mAddress;
    }

    public String getBackspaceType() {
        return mBackspaceType;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getOsName() {
        return mOsName;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public void setShared(Boolean shared) {
        isShared = shared;
    }

    /**
     * title is stored as mLabel and so is sent under "label".
     */
    public HostWithoutForeign(String address,
                              String title,
                              String osName,
                              String icon,
                              String interactionDate,
                              Boolean isLegacyBackspace,
                              boolean isShared) {
        mAddress = address;
        mOsName = osName;
        mLabel = title;
        mIcon = ConnectionUtils.nullToEmpty(icon);
        mInteractionDate = interactionDate;
        this.isShared = isShared;

        // isLegacyBackspace must not be null, since this test unboxes it; true stores "legacy" and
        // false stores "default".
        if (isLegacyBackspace) {
            mBackspaceType = LEGACY_BACKSPACE;
        } else {
            mBackspaceType = DEFAULT_BACKSPACE;
        }
    }

}
