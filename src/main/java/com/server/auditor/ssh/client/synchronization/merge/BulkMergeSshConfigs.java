/*
 * Applies server sync data for SSH connection settings. deleteItems removes rows by server id, and
 * mergeDefaultTime builds a fresh model through initDBModel and writes it by local id or by server
 * id. initDBModel fills the plain values, then replaces the server ids of the identity, startup
 * snippet and proxy with local database ids found through their adapters, so those records need to
 * be merged first for the links to hold. When SyncServiceHelper.isIdentitySynced is false, the
 * identity is not taken from the server; it is copied from the row already stored locally.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeSshConfigs extends BulkDataMergeService<SshConfigFullData> {

    private ProxyDBAdapter mProxyDBAdapter;
    private SnippetDBAdapter mSnippetDBAdapter;
    private SshConfigDBAdapter mSshConfigDBAdapter;
    private IdentityDBAdapter mIdentityDBAdapter;

    public BulkMergeSshConfigs() {
        mProxyDBAdapter = AdapterRegistry.getInstance().getProxyDBAdapter();
        mSnippetDBAdapter = AdapterRegistry.getInstance().getSnippetDBAdapter();
        mSshConfigDBAdapter = AdapterRegistry.getInstance().getSshConfigDBAdapter();
        mIdentityDBAdapter = AdapterRegistry.getInstance().getIdentityDBAdapter();
    }

    /**
     * Builds a new model on each call instead of loading the stored row, so fields it does not set
     * stay at the model's defaults.
     */
    private SshRemoteConfigDBModel initDBModel(SshConfigFullData data) {
        WithRecourseId identityId = data.getIdentityId();
        WithRecourseId proxyId = data.getProxyId();
        WithRecourseId startupSnippetId = data.getStartupSnippetId();

        SshRemoteConfigDBModel sshConfig = new SshRemoteConfigDBModel();
        // Status is reset to 0 before setPort and setFontSize, which may raise it to 1; reversing
        // this order would wipe that mark.
        sshConfig.setStatus(0);
        setPort(data, sshConfig);
        setFontSize(data, sshConfig);
        // Clears these four flags to null on every merge; the incoming data is not read for them.
        temporarySetBooleanFileds(sshConfig);

        // The server's color scheme value goes through VariablesConverter instead of being stored
        // as sent.
        sshConfig.setColorScheme(VariablesConverter.convertFromApiColorScheme(data.getColorScheme()));
        sshConfig.setCharset(data.getCharset());
        sshConfig.setIdOnServer(data.getId());
        sshConfig.setUpdatedAtTime(data.getUpdatedAt());
        sshConfig.setUseMosh(data.isUseMosh());
        sshConfig.setUseAgentForwarding(data.getUseAgentForwarding());
        sshConfig.setMoshServerCommand(data.mMoshServerCommand);
        sshConfig.setEnvironmentVariables(data.mEnvVariables);

        if (data.getShared() != null) {
            sshConfig.setShared(data.getShared());
        }

        // identity
        if (SyncServiceHelper.isIdentitySynced()) {
            // With no identity reference in the data, the identity id is not set here at all. A
            // reference that matches no local identity clears it to null.
            if (identityId != null) {
                IdentityDBModel identityDBModel =
                        (IdentityDBModel) mIdentityDBAdapter.getItemByRemoteId(identityId.getId());

                if (identityDBModel != null) {
                    sshConfig.setIdentityId(identityDBModel.getIdInDatabase());
                } else {
                    sshConfig.setIdentityId(null);
                }
            }
        } else {
            // Identity sync is off, so the identity already stored locally is kept. The existing
            // row is looked up by local id when the data carries one, and by server id otherwise.
            if (data.getLocalId() != null) {
                // If the local row no longer exists, the identity stays empty.
                SshRemoteConfigDBModel dbModel =
                        (SshRemoteConfigDBModel) mSshConfigDBAdapter.getItemByLocalId(data.getLocalId());
                if (dbModel != null && dbModel.getIdentityId() != null) {
                    sshConfig.setIdentityId(dbModel.getIdentityId());
                } else {
                    sshConfig.setIdentityId(null);
                }
            } else {
                SshRemoteConfigDBModel dbModel =
                        (SshRemoteConfigDBModel) mSshConfigDBAdapter.getItemByRemoteId(data.getId());
                if (dbModel != null && dbModel.getIdentityId() != null) {
                    sshConfig.setIdentityId(dbModel.getIdentityId());
                } else {
                    sshConfig.setIdentityId(null);
                }
            }
        }

        // startup snippet
        if (startupSnippetId != null) {
            // The startup snippet and the proxy follow the same rule. An absent reference leaves
            // the field unset, an unknown server id sets it to null, and a known one stores the
            // local row id. For example, proxy server id 42 held locally as row 7 gives
            // setProxyId(7).
            SnippetDBModel startupSnippet =
                    (SnippetDBModel) mSnippetDBAdapter.getItemByRemoteId(startupSnippetId.getId());

            if (startupSnippet != null) {
                sshConfig.setStartupSnippetId(startupSnippet.getIdInDatabase());
            } else {
                sshConfig.setStartupSnippetId(null);
            }
        }

        //proxy
        if (proxyId != null) {
            ProxyDBModel proxyDBModel = (ProxyDBModel) mProxyDBAdapter.getItemByRemoteId(proxyId.getId());
            if (proxyDBModel != null) {
                sshConfig.setProxyId(proxyDBModel.getIdInDatabase());
            } else {
                sshConfig.setProxyId(null);
            }
        }

        return sshConfig;
    }

    private void setFontSize(SshConfigFullData data, SshRemoteConfigDBModel sshConfig) {
        Integer fontSize = data.getFontSize();
        // Example: a font size of 0 gives null and status 1, 14 stays 14, and null stays null with
        // status left at 0.
        if (fontSize != null && fontSize == 0) {
            // a zero font size is stored as unset and the record is marked with status 1
            sshConfig.setFontSize(null);
            sshConfig.setStatus(1);
        } else {
            sshConfig.setFontSize(fontSize);
        }
    }

    private void setPort(SshConfigFullData data, SshRemoteConfigDBModel sshConfig) {
        Integer port = data.getPort();
        // Same pattern for the port: 0 gives null and status 1, 22 stays 22, and null stays null.
        if (port != null && port == 0) {
            // a zero port is stored as unset and the record is marked with status 1
            sshConfig.setPort(null);
            sshConfig.setStatus(1);
        } else {
            sshConfig.setPort(port);
        }
    }

    private void temporarySetBooleanFileds(SshRemoteConfigDBModel sshConfig) {
        sshConfig.setStrictCheckHostKey(null);
        sshConfig.setUseSshKey(null);
        sshConfig.setIsPortForwarding(null);
        sshConfig.setIsCursorBlink(null);
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.sshConfigs) {
            mSshConfigDBAdapter.removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(SshConfigFullData sshConfigFullData) {
        if (sshConfigFullData == null) {
            return;
        }

        SshRemoteConfigDBModel dbModel = initDBModel(sshConfigFullData);

        // A local id, when present, takes priority and is also put on the model, so the written
        // row keeps that key.
        if (sshConfigFullData.getLocalId() == null) {
            mSshConfigDBAdapter.editByRemoteId(sshConfigFullData.getId(), dbModel);
        } else {
            dbModel.setIdInDatabase(sshConfigFullData.getLocalId());
            mSshConfigDBAdapter.editByLocalId(sshConfigFullData.getLocalId(), dbModel);
        }
    }

    @Override
    public void mergeFirstTime(SshConfigFullData item) {
        mergeDefaultTime(item);
    }
}
