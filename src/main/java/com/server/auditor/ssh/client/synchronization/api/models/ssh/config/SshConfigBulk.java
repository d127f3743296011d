/*
 * Extends the config payload that has no foreign keys with references to an identity, a proxy
 * command and a startup snippet, plus updated_at, for a bulk sync request. The constructor
 * forwards the settings to SshConfigWithoutForeign, then checks each non-null reference by remote
 * id against its database adapter. A found id stays a Long, while an unknown one becomes a string
 * path into its bulk set. The three reference fields are Object for that reason, and the clear
 * methods let callers drop a reference before sending.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SshConfigBulk extends SshConfigWithoutForeign {

    @Expose
    @SerializedName("startup_snippet")
    private Object mSnippetId;

    @Expose
    @SerializedName("identity")
    private Object mIdentityId;

    @Expose
    @SerializedName("proxycommand")
    private Object mProxyId;


    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public Object getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(Object identity) {
        mIdentityId = identity;
    }

    public Object getProxyId() {
        return mProxyId;
    }

    public Object getSnippetId() {
        return mSnippetId;
    }

    public void clearSnippetId() {
        mSnippetId = null;
    }

    public void clearProxyId() {
        mProxyId = null;
    }

    public void clearIdentityId() {
        mIdentityId = null;
    }


    public SshConfigBulk(String colorScheme,
                         Integer port,
                         Integer fontSize,
                         Boolean isStrictHostName,
                         Boolean isUseSshKey,
                         Integer timeout,
                         Boolean isPortForwarding,
                         Integer keepAlivePackages,
                         Boolean isCursorBlink,
                         Boolean isUseMosh,
                         String moshServerCommand,
                         String charset,
                         Long identityId,
                         Long proxyId,
                         Long startupSnippetId,
                         String updatedAt,
                         String environmentVariables,
                         Boolean useAgentForwarding,
                         boolean isShared) {
        // The superclass takes charset right after keepAlivePackages, unlike this constructor's
        // own order, so the arguments are reordered here.
        super(colorScheme, port, fontSize, isStrictHostName, isUseSshKey,
                timeout, isPortForwarding, keepAlivePackages, charset,
                isCursorBlink, isUseMosh, moshServerCommand, environmentVariables, useAgentForwarding,
                isShared);
        mIdentityId = identityId;
        mProxyId = proxyId;
        mSnippetId = startupSnippetId;
        mUpdatedAt = updatedAt;

        // A null id skips the lookup and stays null. Example: identityId 5 with no identity stored
        // under remote id 5 becomes identity_set/5.
        if (identityId != null && (IdentityDBModel) AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByRemoteId(identityId) == null) {
            mIdentityId = String.format("%s/%s", "identity_set", identityId);
        }

       // Runs after the rewrite, so when identities are not synced the identity reference is
       // dropped, whether it was a Long or a set path.
       if(!SyncServiceHelper.isIdentitySynced()){
            mIdentityId = null;
        }

        if (proxyId != null && (ProxyDBModel) AdapterRegistry.getInstance().getProxyDBAdapter().getItemByRemoteId(proxyId) == null) {
            mProxyId = String.format("%s/%s", "proxycommand_set", proxyId);
        }

        if (startupSnippetId != null && (SnippetDBModel) AdapterRegistry.getInstance().getSnippetDBAdapter().getItemByRemoteId(startupSnippetId) == null) {
            mSnippetId = String.format("%s/%s", "snippet_set", startupSnippetId);
        }
    }
}
