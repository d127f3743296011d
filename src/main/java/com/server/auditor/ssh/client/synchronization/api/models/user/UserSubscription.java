/*
 * Read-only Gson model of subscription timing: the server's current time, the last update time and
 * the expiry date. Each is kept as the raw string from the JSON keys now, updated_at and
 * valid_until.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserSubscription {

    @Expose
    @SerializedName("now")
    private String mServerTime;

    @Expose
    @SerializedName("updated_at")
    private String mUpdateAt;

    @Expose
    @SerializedName("valid_until")
    private String mValidUntil;

    public String getServerTime() {
        return mServerTime;
    }

    public String getUpdatedAt() {
        return mUpdateAt;
    }

    public String getValidUntil() {
        return mValidUntil;
    }
}
