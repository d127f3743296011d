/*
 * Extends the base history entry with fields the server adds: its own id, created and updated
 * timestamps as strings, and a MobileDevice under "device". The bulk and page responses decode
 * their "objects" lists into this type.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;

public class HistoryRemote extends HistoryBaseModel {

    @SerializedName("created_at")
    private String mCreatedAt;

    @SerializedName("updated_at")
    private String mUpdatedAt;

    @SerializedName("id")
    private Integer mId;

    @SerializedName("device")
    private MobileDevice mDevice;

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public MobileDevice getDevice() {
        return mDevice;
    }

    public Integer getId() {
        return mId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }
}
