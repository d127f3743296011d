/*
 * Extends the base device fields with a push token mapped to the JSON key "push_token", with no
 * further logic.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.SerializedName;

public class MobileDevice extends MobileDeviceBase {

    @SerializedName(value = "push_token")
    private String mPushToken;

    public String getPushToken() {
        return mPushToken;
    }

    public void setPushToken(String pushToken) {
        this.mPushToken = pushToken;
    }

}
