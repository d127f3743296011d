/*
 * Applies server sync data for port-forwarding rules to the local rules table. deleteItems removes
 * rows by their server ids, and mergeDefaultTime turns one incoming rule into a local row linked
 * to its host. The link uses the host's local database id, so the host must be merged first;
 * otherwise the rule is skipped without any write. First-time merges take the same path as later
 * ones.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleFullData;

public class BulkMergeRule extends BulkDataMergeService<RuleFullData> {

    private HostsDBAdapter mHostsDBAdapter;
    private PFRulesDBAdapter mPfRulesDBAdapter;

    public BulkMergeRule() {
        mHostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        mPfRulesDBAdapter = AdapterRegistry.getInstance().getPFRulesDBAdapter();
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.pfRules) {
            mPfRulesDBAdapter.removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(RuleFullData ruleFullData) {
        // A rule without a host reference cannot be linked, so it is dropped before any lookup.
        if (ruleFullData == null || ruleFullData.getHostId() == null) {
            return;
        }

        int remoteHostId = ruleFullData.getHostId().getId();
        // Translates the host's server id into the local host row; null here means the host is not
        // stored locally yet, and nothing is written.
        HostDBModel hostModel = (HostDBModel) mHostsDBAdapter.getItemByRemoteId(remoteHostId);

        if (hostModel != null) {
            SyncableModel ruleDBModel = new RuleDBModel(
                    hostModel.getIdInDatabase(),
                    ruleFullData.getType(),
                    ruleFullData.getBoundAddress(),
                    ruleFullData.getLocalPort().intValue(),
                    ruleFullData.getHost(),
                    ruleFullData.getRemotePort().intValue(),
                    -1L,
                    ruleFullData.getId(),
                    0,
                    ruleFullData.mLabel
            );
            ruleDBModel.setUpdatedAtTime(ruleFullData.getUpdatedAt());

            // With no local id, the row is matched by its server id. With a local id, that id is
            // also copied into the model, so the edited row keeps the same key.
            if (ruleFullData.getLocalId() == null) {
                mPfRulesDBAdapter.editByRemoteId(ruleFullData.getId(), ruleDBModel);
            } else {
                ruleDBModel.setIdInDatabase(ruleFullData.getLocalId());
                mPfRulesDBAdapter.editByLocalId(ruleFullData.getLocalId(), ruleDBModel);
            }
        }
    }

    @Override
    public void mergeFirstTime(RuleFullData ruleFullData) {
        mergeDefaultTime(ruleFullData);
    }
}
