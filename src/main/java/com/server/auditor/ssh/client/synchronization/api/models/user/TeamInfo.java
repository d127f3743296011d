/*
 * Read-only team summary that Gson fills from the members_count, name, owner and slots_count keys.
 * The counts are boxed Integer, so a getter returns null when its key was missing.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TeamInfo {
    @Expose
    @SerializedName("members_count")
    private Integer mMembersCount;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("owner")
    private String mOwner;

    @Expose
    @SerializedName("slots_count")
    private Integer mSlotsCount;

    public Integer getMembersCount() {
        return mMembersCount;
    }

    public String getName() {
        return mName;
    }

    public String getOwner() {
        return mOwner;
    }

    public Integer getSlotsCount() {
        return mSlotsCount;
    }
}
