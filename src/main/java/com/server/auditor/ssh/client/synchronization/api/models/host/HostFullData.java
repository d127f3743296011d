/*
 * Receives a full host record from the server: server id, local id, update time and references to
 * its SSH config, Telnet config and group, on top of the shared host fields. It also implements
 * CryptoErrorInterface, whose getId it answers with the int server id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class HostFullData extends HostWithoutForeign implements CryptoErrorInterface {

    /**
     * A primitive, so a missing "id" key leaves 0 rather than null.
     */
    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("ssh_config")
    private WithRecourseId mSshConfigId;

    @Expose
    @SerializedName("telnet_config")
    private WithRecourseId mTelnetConfigId;

    @Expose
    @SerializedName("group")
    private WithRecourseId mGroupId;

    @Override
    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public WithRecourseId getGroup() {
        return mGroupId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public WithRecourseId getSshConfig() {
        return mSshConfigId;
    }

    public WithRecourseId getTelnetConfig() {
        return mTelnetConfigId;
    }
}
