/*
 * Represents a full tag record parsed by Gson, with its server id and local id. It converts the
 * RFC 3339 update time into the device's timezone on read.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import android.text.format.Time;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;

public class TagFullData extends Tag implements CryptoErrorInterface {
    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    /**
     * Returns the server id, which comes from the JSON key "id", to satisfy CryptoErrorInterface.
     */
    @Override
    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    /**
     * Parses the stored updated_at as RFC 3339, shifts it to the device's current timezone, and
     * formats it without a zone. For example, noon UTC read on a device at UTC+2 comes back as
     * 14:00:00 on the same day.
     */
    public String getUpdatedAt() {
        Time time = new Time("UTC+0:00");
        time.parse3339(mUpdatedAt);
        time.switchTimezone(Time.getCurrentTimezone());
        return time.format("%Y-%m-%d %H:%M:%S");
    }
}
