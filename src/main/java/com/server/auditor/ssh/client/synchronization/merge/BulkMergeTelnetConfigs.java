/*
 * Applies server sync data for Telnet connection settings. deleteItems removes rows by server id,
 * and mergeDefaultTime builds a fresh model through initDBModel and writes it by local id or by
 * server id. initDBModel copies the port, font size, color scheme, charset, server id, update time
 * and shared flag. It then links the identity, depending on SyncServiceHelper.isIdentitySynced:
 * either from the server data resolved to a local id, or from the row already stored locally.
 * Unlike the SSH settings merge, there is no startup snippet or proxy to resolve.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeTelnetConfigs extends BulkDataMergeService<TelnetConfigFullData> {
    private TelnetConfigDBAdapter mTelnetConfigDBAdapter;
    private IdentityDBAdapter mIdentityDBAdapter;

    public BulkMergeTelnetConfigs() {
        mTelnetConfigDBAdapter = AdapterRegistry.getInstance().getTelnetConfigDBAdapter();
        mIdentityDBAdapter = AdapterRegistry.getInstance().getIdentityDBAdapter();
    }

    private TelnetRemoteConfigDBModel initDBModel(TelnetConfigFullData telnetConfigFullData) {
        WithRecourseId identityId = telnetConfigFullData.getIdentityId();

        TelnetRemoteConfigDBModel telnetConfig = new TelnetRemoteConfigDBModel();
        // Status starts at 0 so that setPort and setFontSize can mark it 1; calling them first
        // would have that mark overwritten.
        telnetConfig.setStatus(0);
        setPort(telnetConfigFullData, telnetConfig);
        setFontSize(telnetConfigFullData, telnetConfig);
        // Cursor blink is set to false on every merge; the incoming data is not read for it.
        temporarySetBooleanFields(telnetConfig);

        // The server's color scheme value is converted by VariablesConverter, not stored as sent.
        telnetConfig.setColorScheme(
                VariablesConverter.convertFromApiColorScheme(telnetConfigFullData.getColorScheme())
        );
        telnetConfig.setCharset(telnetConfigFullData.getCharset());
        telnetConfig.setIdOnServer(telnetConfigFullData.getId());
        telnetConfig.setUpdatedAtTime(telnetConfigFullData.getUpdatedAt());

        if (telnetConfigFullData.getShared() != null) {
            telnetConfig.setShared(telnetConfigFullData.getShared());
        }

        // identity
        if (SyncServiceHelper.isIdentitySynced()) {
            // A reference that matches no local identity clears the link to null; a missing
            // reference leaves it unset.
            if (identityId != null) {
                IdentityDBModel identityDBModel =
                        (IdentityDBModel) mIdentityDBAdapter.getItemByRemoteId(identityId.getId());

                if (identityDBModel != null) {
                    telnetConfig.setIdentityId(identityDBModel.getIdInDatabase());
                } else {
                    telnetConfig.setIdentityId(null);
                }
            }
        } else {
            // Identity sync is off, so the identity already stored on the local row is kept. This
            // lookup is done only by local id, so data without a local id leaves the identity
            // unset.
            if (telnetConfigFullData.getLocalId() != null) {
                TelnetRemoteConfigDBModel dbModel =
                        (TelnetRemoteConfigDBModel) mTelnetConfigDBAdapter.getItemByLocalId(telnetConfigFullData.getLocalId());
                if (dbModel.getIdentityId() != null) {
                    telnetConfig.setIdentityId(dbModel.getIdentityId());
                } else {
                    telnetConfig.setIdentityId(null);
                }
            }
        }

        return telnetConfig;
    }

    private void setFontSize(TelnetConfigFullData telnetConfigFullData, TelnetRemoteConfigDBModel telnetConfig) {
        Integer fontSize = telnetConfigFullData.getFontSize();
        // Example: a font size of 0 gives null and status 1, 12 stays 12, and null stays null with
        // status left at 0.
        if (fontSize != null && fontSize == 0) {
            // a zero font size is stored as unset and the record is marked with status 1
            telnetConfig.setFontSize(null);
            telnetConfig.setStatus(1);
        } else {
            telnetConfig.setFontSize(fontSize);
        }
    }

    private void setPort(TelnetConfigFullData telnetConfigFullData, TelnetRemoteConfigDBModel sshConfig) {
        Integer port = telnetConfigFullData.getPort();
        // Example: a port of 0 gives null and status 1, 23 stays 23, and null stays null.
        if (port != null && port == 0) {
            // a zero port is stored as unset and the record is marked with status 1
            sshConfig.setPort(null);
            sshConfig.setStatus(1);
        } else {
            sshConfig.setPort(port);
        }
    }

    private void temporarySetBooleanFields(TelnetRemoteConfigDBModel telnetConfig) {
        telnetConfig.setIsCursorBlink(false);
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.telnetConfigs) {
            mTelnetConfigDBAdapter.removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(TelnetConfigFullData telnetConfigFullData) {
        if (telnetConfigFullData == null) {
            return;
        }

        TelnetRemoteConfigDBModel dbModel = initDBModel(telnetConfigFullData);

        // A local id, when present, is put on the model and used as the key; otherwise the row is
        // matched by server id.
        if (telnetConfigFullData.getLocalId() == null) {
            mTelnetConfigDBAdapter.editByRemoteId(telnetConfigFullData.getId(), dbModel);
        } else {
            dbModel.setIdInDatabase(telnetConfigFullData.getLocalId());
            mTelnetConfigDBAdapter.editByLocalId(telnetConfigFullData.getLocalId(), dbModel);
        }
    }

    /**
     * The first merge is identical to later ones, so a record seen for the first time is still
     * written through editByRemoteId or editByLocalId.
     */
    @Override
    public void mergeFirstTime(TelnetConfigFullData item) {
        mergeDefaultTime(item);
    }
}
