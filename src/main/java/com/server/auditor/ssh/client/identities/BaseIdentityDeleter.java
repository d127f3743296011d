/*
 * Deletes identities picked through a selection callback, by one of three routes. onIdSelected
 * loads the identity from the local database adapter and passes it to the subclass's
 * deleteIdentityModel. onIdsSelected deletes each selected item through the API adapter and then
 * starts one full sync. deleteWithSharedCheck deletes locally through IdentityHelper but keeps
 * shared items for users who are not team owners, and shows an alert instead of syncing when it
 * kept any; both loops skip the id -1.
 */
package com.server.auditor.ssh.client.identities;

import android.app.AlertDialog;
import android.content.Context;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.callbacks.IdSelectionListener;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;
import com.server.auditor.ssh.client.utils.connection.IdentityHelper;

public abstract class BaseIdentityDeleter implements IdSelectionListener {
    private IdentityDBAdapter dbAdapter;
    private IdentityApiAdapter apiAdapter;

    protected BaseIdentityDeleter(IdentityApiAdapter apiAdapter, IdentityDBAdapter dbAdapter) {
        this.apiAdapter = apiAdapter;
        this.dbAdapter = dbAdapter;
    }

    /**
     * Subclasses decide how one identity is removed; onIdSelected calls this with the local id and
     * the model loaded for it.
     */
    public abstract void deleteIdentityModel(long id, Identity identity);

    @Override
    public void onIdSelected(long id) {
        Identity identity = dbAdapter.getApplicationModel(id);
        deleteIdentityModel(id, identity);
    }

    /**
     * A single kept shared id is enough to show the alert and skip the sync, even when other ids
     * in the same call were deleted. For example, ids {5, -1, 7} with 7 shared and a non-owner
     * user: 5 is deleted, -1 is ignored, 7 is kept, the alert appears and no sync starts.
     */
    void deleteWithSharedCheck(Context context, long[] ids) {
        boolean isAlertVisible = false;
        for (long identityId : ids) {
            // -1 marks an unset id
            if (identityId != -1L) {
                // Only a shared item whose user is not the team owner is kept; a team owner
                // deletes shared and own items alike.
                if (dbAdapter.getItemByLocalId(identityId).isShared()
                        && !TermiusStorage.getInstance().isTeamOwner()) {
                    isAlertVisible = true;
                } else {
                    IdentityHelper.deleteIdentity(identityId);
                }
            }
        }

        if (isAlertVisible) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.delete_shared_item_alert_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        }
    }

    @Override
    public void onIdsSelected(long[] ids) {
        IdentityDBModel identityDBModel;
        for (long identityId : ids) {
            if (identityId != -1L) {
                identityDBModel = dbAdapter.getItemByLocalId(identityId);
                apiAdapter.deleteItem(identityDBModel);
            }
        }
        // The sync starts once, after the whole loop, and it also starts when ids is empty or
        // holds only -1.
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }
}
