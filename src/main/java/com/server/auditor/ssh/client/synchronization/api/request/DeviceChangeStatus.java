package com.server.auditor.ssh.client.synchronization.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Turns this device's sync on or off on the server.
 */
public class DeviceChangeStatus {

    /**
     * A primitive, so it is always sent, as false when sync is turned off.
     */
    @Expose
    @SerializedName("is_active")
    private boolean mIsActive;

    public DeviceChangeStatus(boolean isActive) {
        mIsActive = isActive;
    }
}
