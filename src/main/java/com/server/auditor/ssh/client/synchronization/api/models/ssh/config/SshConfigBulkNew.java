/*
 * Builds a bulk config payload on SshConfigBase, adding identity, proxy command and startup
 * snippet references and an updated_at time, all final. The references are Object, so they take
 * whatever id form the caller passes. Three transient flags record, for each reference, whether it
 * is local; Gson neither writes nor reads them. Besides the inherited environment variables, these
 * flags are the only state that can change after construction.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class SshConfigBulkNew extends SshConfigBase {

    @SerializedName("identity")
    private final Object identityId;

    @SerializedName("proxycommand")
    private final Object proxyId;

    @SerializedName("startup_snippet")
    private final Object snippetId;

    @SerializedName("updated_at")
    private final String updatedAt;

    /**
     * transient keeps these flags out of Gson's JSON in both directions, so they exist only on the
     * in-memory object.
     */
    private transient boolean localIdentityId;

    private transient boolean localProxyId;

    private transient boolean localSnippetId;

    public final Object getIdentityId() {
        return this.identityId;
    }

    public final boolean getLocalIdentityId() {
        return this.localIdentityId;
    }

    public final void setLocalIdentityId(boolean localIdentityId) {
        this.localIdentityId = localIdentityId;
    }

    public final boolean getLocalProxyId() {
        return this.localProxyId;
    }

    public final void setLocalProxyId(boolean localProxyId) {
        this.localProxyId = localProxyId;
    }

    public final boolean getLocalSnippetId() {
        return this.localSnippetId;
    }

    public final void setLocalSnippetId(boolean localSnippetId) {
        this.localSnippetId = localSnippetId;
    }

    public final Object getProxyId() {
        return this.proxyId;
    }

    public final Object getSnippetId() {
        return this.snippetId;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    /**
     * Takes the references and local flags first, then the base settings in SshConfigBase's
     * constructor order.
     */
    public SshConfigBulkNew(
            Object identityId,
            Object proxyId,
            Object snippetId,
            String updatedAt,
            boolean localIdentityId,
            boolean localProxyId,
            boolean localSnippetId,
            String colorScheme,
            String charset,
            int port, int fontSize,
            boolean isUseMosh,
            boolean isUseAgentForwarding,
            String moshServerCommand,
            String environmentVariables,
            Boolean isShared) {

        // SshConfigBase's constructor runs first and already rejects null colorScheme, charset,
        // moshServerCommand and environmentVariables, so of the checks below only updatedAt adds a
        // new rule.
        super(colorScheme, charset, port, fontSize, isUseMosh, isUseAgentForwarding,
                moshServerCommand, environmentVariables, isShared);

        Intrinsics.checkNotNullParameter(updatedAt, "updatedAt");
        Intrinsics.checkNotNullParameter(colorScheme, "colorScheme");
        Intrinsics.checkNotNullParameter(charset, "charset");
        Intrinsics.checkNotNullParameter(moshServerCommand, "moshServerCommand");
        Intrinsics.checkNotNullParameter(environmentVariables, "environmentVariables");

        // The three references are not checked, so any of them may be null.
        this.identityId = identityId;
        this.proxyId = proxyId;
        this.snippetId = snippetId;
        this.updatedAt = updatedAt;
        this.localIdentityId = localIdentityId;
        this.localProxyId = localProxyId;
        this.localSnippetId = localSnippetId;
    }


}
