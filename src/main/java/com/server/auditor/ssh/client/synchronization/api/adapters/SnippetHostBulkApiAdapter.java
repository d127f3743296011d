/*
 * Narrows the generic bulk build for snippet-host links by overriding isUploaded. Each changed
 * link is looked up again in the link table, and its host in the hosts table. The link is left out
 * of the upload when that host has a local config id.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;

/**
 * Snippet-host links for a bulk upload. Hosts tied to a local config never go to the server, so
 * neither do their links.
 */
public class SnippetHostBulkApiAdapter extends BulkApiAdapter<SnippetHostBulk, SnippetHostDBModel> {

    private final DbAdapterAbstract<SnippetHostDBModel> mLinkAdapter;
    private final HostsDBAdapter mHostsDBAdapter;

    public SnippetHostBulkApiAdapter(DbAdapterAbstract<SnippetHostDBModel> dbAdapter, HostsDBAdapter hostsDBAdapter,
                              BulkItemCreator<SnippetHostBulk, SnippetHostDBModel> localItemCreator,
                              BulkItemCreator<SnippetHostBulk, SnippetHostDBModel> remoteItemCreator) {
        super(dbAdapter, localItemCreator, remoteItemCreator);
        mLinkAdapter = dbAdapter;
        mHostsDBAdapter = hostsDBAdapter;
    }

    @Override
    protected boolean isUploaded(SnippetHostDBModel item) {
        SnippetHostDBModel link = mLinkAdapter.getItemByLocalId(item.getIdInDatabase());
        HostDBModel host = link != null ? mHostsDBAdapter.getItemByLocalId(link.getHostId()) : null;
        // A missing link row or host keeps the item; e.g. a link whose host 5 has local config 2
        // is skipped, while one whose host 5 has none goes up.
        return host == null || host.getLocalConfigId() == null;
    }
}
