/*
 * Applies server sync data for snippet-to-host links. deleteItems removes link rows by server id,
 * and mergeDefaultTime rebuilds one link from the server ids of its snippet and host. Both ids are
 * resolved to local database ids, so snippets and hosts have to be merged before their links. A
 * link whose snippet or host is missing locally is skipped. First-time merges take the same path.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostFullData;

public class BulkMergeSnippetHosts extends BulkDataMergeService<SnippetHostFullData> {
    private SnippetHostDBAdapter mSnippetHostDBAdapter;

    public BulkMergeSnippetHosts() {
        mSnippetHostDBAdapter = AdapterRegistry.getInstance().getSnippetHostDBAdapter();
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.snippetHosts) {
            mSnippetHostDBAdapter.removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(SnippetHostFullData snippetHostFullData) {
        if (snippetHostFullData == null){
            return;
        }

        int hostId = snippetHostFullData.getHostId();
        int snippetId = snippetHostFullData.getSnippetId();
        SyncableModel host = AdapterRegistry.getInstance().getHostsDBAdapter().getItemByRemoteId(hostId);
        SyncableModel snippet = AdapterRegistry.getInstance().getSnippetDBAdapter().getItemByRemoteId(snippetId);

        // Returning here, rather than storing a half-resolved link, keeps every written link
        // pointing at two rows that exist locally.
        if (host == null || snippet == null){
            return;
        }

        SnippetHostDBModel dbModel = new SnippetHostDBModel(
                snippet.getIdInDatabase(),
                host.getIdInDatabase(),
                snippetHostFullData.getId(),
                snippetHostFullData.getUpdatedAt(),
                0
        );

        DbAdapterAbstract daa = AdapterRegistry.getInstance().getSnippetHostDBAdapter();

        // No local id means the row is matched by server id; otherwise the local id is set on the
        // model and used as the key.
        if (snippetHostFullData.getLocalId() == null) {
            daa.editByRemoteId(snippetHostFullData.getId(), dbModel);
        } else {
            dbModel.setIdInDatabase(snippetHostFullData.getLocalId());
            daa.editByLocalId(snippetHostFullData.getLocalId(), dbModel);
        }
    }

    @Override
    public void mergeFirstTime(SnippetHostFullData item) {
        mergeDefaultTime(item);
    }
}
