/*
 * Carries one snippet-to-host link for a bulk sync payload, which Gson writes under the keys
 * snippet, host and updated_at. The argument constructor stores the ids. It then asks the host and
 * snippet database adapters from AdapterRegistry whether an item with each remote id exists. Any
 * id with no such item is rewritten as a string path into its bulk set, so each id field ends up
 * holding either a Long or a String.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnippetHostBulk {

    /**
     * Typed Object because the constructor may replace the Long id with a string reference such as
     * snippet_set/7.
     */
    @Expose
    @SerializedName("snippet")
    private Object mSnippetId;

    @Expose
    @SerializedName("host")
    private Object mHostId;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public SnippetHostBulk() {
    }

    public Object getHostId() {
        return mHostId;
    }

    public Object getSnippetId() {
        return mSnippetId;
    }

    public void setHostId(Object host) {
        mHostId = host;
    }

    public void setSnippetId(Object snippet) {
        mSnippetId = snippet;
    }

    public SnippetHostBulk(Long snippetId, Long hostId, String updatedAt) {
        mSnippetId = snippetId;
        mHostId = hostId;
        mUpdatedAt = updatedAt;
        DbAdapterAbstract hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        DbAdapterAbstract snippetDBAdapter = AdapterRegistry.getInstance().getSnippetDBAdapter();
        // an id with no item known by that remote id is referenced within its bulk set
        if (hostsDBAdapter.getItemByRemoteId(hostId) == null) {
            // Example: hostId 42 with no host stored under remote id 42 becomes the string
            // host_set/42.
            mHostId = String.format("%s/%s", "host_set", mHostId);
        }
        if (snippetDBAdapter.getItemByRemoteId(snippetId) == null) {
            mSnippetId = String.format("%s/%s", "snippet_set", mSnippetId);
        }
    }
}
