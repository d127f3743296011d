/*
 * Keeps the stored chain-host record for one SSH config in step with the host list on a
 * ChainingHost. It finds any existing record by SSH config id and turns the host list into a
 * string of ids. It then creates, updates or deletes the record through the chain-host API
 * adapter. Each path builds or reuses a ChainHostsDBModel and hands it to that adapter, which does
 * the write.
 */
package com.server.auditor.ssh.client.utils.connection;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapterAbstract;
import com.server.auditor.ssh.client.utils.HostListConverter;

public class ChainHostsSync {

    /**
     * A null argument is ignored. When there is no existing record and the id string is empty,
     * none of the branches match and nothing is written.
     */
    public static void sync(ChainingHost chainingHostSshConfig) {
        if (chainingHostSshConfig != null) {
            ChainHostsDBModel currentChain = AdapterRegistry.getInstance().getChainHostsDBAdapter()
                    .getChainHostByConfigId(chainingHostSshConfig.getSshConfigId());
            String chainHostIds = HostListConverter.hostIdsToString(chainingHostSshConfig.getHostList());
            // The three cases are: no record with ids means create; a record with ids means
            // update; a record with no ids means delete.
            if (currentChain == null && !TextUtils.isEmpty(chainHostIds)) {
                createChainHosts(chainingHostSshConfig.getSshConfigId(), chainHostIds);
            } else if (currentChain != null && !TextUtils.isEmpty(chainHostIds)) {
                updateChainHosts(chainingHostSshConfig.getSshConfigId(), chainHostIds);
            } else if (currentChain != null && TextUtils.isEmpty(chainHostIds)) {
                deleteChainHosts(currentChain);
            }
        }
    }

    private static void updateChainHosts(Long sshConfigId, String chainHostIds) {
        ApiAdapterAbstract apiAdapter = AdapterRegistry.getInstance()
                .getChainHostApiAdapter();
        // The record is read again by config id rather than taken from sync, so the comparison
        // below uses whatever is stored at this moment.
        ChainHostsDBModel chainHostsDBModel = AdapterRegistry.getInstance().getChainHostsDBAdapter()
                .getChainHostByConfigId(sshConfigId);
        // A put is sent only when the stored id string differs, so syncing an unchanged chain
        // again causes no API write.
        if (!chainHostsDBModel.getChainigHosts().equals(chainHostIds)) {
            chainHostsDBModel.setChainigHosts(chainHostIds);
            apiAdapter.putItem(chainHostsDBModel);
        }
    }

    private static void createChainHosts(Long sshConfigId, String chainHostIds) {
        ApiAdapterAbstract apiAdapter = AdapterRegistry.getInstance()
                .getChainHostApiAdapter();
        // sshConfigId is unboxed here, so it must not be null.
        ChainHostsDBModel chainHostsDBModel = new ChainHostsDBModel(sshConfigId.longValue(), chainHostIds);
        apiAdapter.postItem(chainHostsDBModel);
    }

    private static void deleteChainHosts(ChainHostsDBModel chainHostsDBModel) {
        ApiAdapterAbstract apiAdapter = AdapterRegistry.getInstance()
                .getChainHostApiAdapter();
        apiAdapter.deleteItem(chainHostsDBModel);
    }
}
