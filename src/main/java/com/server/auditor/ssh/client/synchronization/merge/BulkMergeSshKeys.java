/*
 * Applies server sync data for SSH keys. deleteItems removes rows by server id, mergeDefaultTime
 * edits a row by local id or server id, and mergeFirstTime inserts a new row. Both merge paths
 * build the same model from the label, passphrase, private and public key, creation time and
 * server id, then stamp it with the server's update time.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;

public class BulkMergeSshKeys extends BulkDataMergeService<SshKeyFullData> {
    private SshKeyDBAdapter mSshKeyDBAdapter;

    public BulkMergeSshKeys() {
        mSshKeyDBAdapter = AdapterRegistry.getInstance().getSshKeyDBAdapter();
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.sshKeys) {
            mSshKeyDBAdapter.removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(SshKeyFullData sshKeyFullData) {
        if (sshKeyFullData == null) {
            return;
        }

        SshKeyDBModel model = new SshKeyDBModel(
                sshKeyFullData.getLabel(),
                sshKeyFullData.getPassphrase(),
                sshKeyFullData.getPrivateKey(),
                sshKeyFullData.getPublicKey(),
                sshKeyFullData.getCreatedTime(),
                sshKeyFullData.getId(),
                0
        );

        model.setUpdatedAtTime(sshKeyFullData.getUpdatedAt());

        DbAdapterAbstract daa = AdapterRegistry.getInstance().getSshKeyDBAdapter();
        // No local id means the row is matched by server id. With one, the model carries that id
        // and the row is edited by that key.
        if (sshKeyFullData.getLocalId() == null) {
            daa.editByRemoteId(sshKeyFullData.getId(), model);
        } else {
            model.setIdInDatabase(sshKeyFullData.getLocalId());
            daa.editByLocalId(sshKeyFullData.getLocalId(), model);
        }
    }

    /**
     * Unlike the other merge services, the first merge does not route through mergeDefaultTime. It
     * always inserts through add and never looks for an existing row, so any local id in the data
     * is ignored.
     */
    @Override
    public void mergeFirstTime(SshKeyFullData sshKeyFullData) {
        if (sshKeyFullData == null) {
            return;
        }

        SshKeyDBModel sshKey = new SshKeyDBModel(
                sshKeyFullData.getLabel(),
                sshKeyFullData.getPassphrase(),
                sshKeyFullData.getPrivateKey(),
                sshKeyFullData.getPublicKey(),
                sshKeyFullData.getCreatedTime(),
                sshKeyFullData.getId(),
                0
        );
        // The update time is set before add, so the inserted row carries the server's timestamp.
        sshKey.setUpdatedAtTime(sshKeyFullData.getUpdatedAt());
        mSshKeyDBAdapter.add(sshKey);
    }
}
