/*
 * Applies server sync data for snippets. deleteItems removes rows by server id, and
 * mergeDefaultTime copies the label, expression, auto-close and shared values into a local model.
 * That model is written by local id when one is given, and by server id otherwise.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;

public class BulkMergeSnippets extends BulkDataMergeService<SnippetFullData> {
    private SnippetDBAdapter mSnippetDBAdapter;

    public BulkMergeSnippets() {
        mSnippetDBAdapter = AdapterRegistry.getInstance().getSnippetDBAdapter();
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.snippets) {
            mSnippetDBAdapter.removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(SnippetFullData data) {
        if (data == null){
            return;
        }

        // A missing auto-close value counts as enabled: null gives true, false gives false and
        // true gives true.
        SnippetDBModel model = new SnippetDBModel(
                data.getLabel(),
                data.getExpression(),
                data.getAutoClose() == null || data.getAutoClose(),
                data.getId(),
                0,
                data.getUpdatedAt()
        );

        // When the server sends no shared flag, the model keeps whatever its constructor set.
        if (data.getShared() != null) {
            model.setShared(data.getShared());
        }

        // With a local id, the model also gets that id, so the edited row keeps its key.
        if (data.getLocalId() == null) {
            mSnippetDBAdapter.editByRemoteId(data.getId(), model);
        } else {
            model.setIdInDatabase(data.getLocalId());
            mSnippetDBAdapter.editByLocalId(data.getLocalId(), model);
        }
    }

    @Override
    public void mergeFirstTime(SnippetFullData item) {
        mergeDefaultTime(item);
    }
}
