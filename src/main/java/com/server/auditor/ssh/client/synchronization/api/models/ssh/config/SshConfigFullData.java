/*
 * Describes a full SSH config as received in sync data. It holds the settings of
 * SshConfigWithoutForeign plus the server id, local id, updated_at and the identity, proxy command
 * and startup snippet references as WithRecourseId objects, each filled by Gson from its
 * serialized key. getId is an override that returns the server id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SshConfigFullData extends SshConfigWithoutForeign implements CryptoErrorInterface {

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("identity")
    private WithRecourseId mIdentityId;

    @Expose
    @SerializedName("proxycommand")
    private WithRecourseId mProxyId;

    @Expose
    @SerializedName("startup_snippet")
    private WithRecourseId mStartupSnippetId;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Override
    public int getId() {
        return mId;
    }

    public WithRecourseId getIdentityId() {
        return mIdentityId;
    }

    public WithRecourseId getProxyId() {
        return mProxyId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public WithRecourseId getStartupSnippetId() {
        return mStartupSnippetId;
    }
}
