/*
 * Deletes an SSH key after checking which saved remote hosts use it. deleteKey deletes at once
 * when no host uses the key. Otherwise it shows a confirmation dialog naming those hosts and
 * deletes only on OK. deleteKeyById clears the key from every identity that is not deleted,
 * sending each changed identity through the identity API adapter, then deletes the key through the
 * key API adapter and can notify the registered callback. A confirmed deletion always notifies, so
 * setOnKeysDeletedListener has to be called before the dialog can be confirmed.
 */
package com.server.auditor.ssh.client.ui.keys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.keymanager.LocalIdentifiable;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogs;

import java.util.ArrayList;
import java.util.List;

public class KeyDeleteController {

    private SshKeyDBAdapter sshKeyDbAdapter;
    private SshKeyApiAdapter sshKeyApiAdapter;
    private Callback callback;
    private AlertDialog.Builder dialogBuilder;

    public KeyDeleteController(AlertDialog.Builder dialogBuilder) {
        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
        sshKeyDbAdapter = adapterRegistry.getSshKeyDBAdapter();
        sshKeyApiAdapter = adapterRegistry.getSshKeyApiAdapter();
        this.dialogBuilder = dialogBuilder;
    }

    public void deleteKey(final LocalIdentifiable identifiable, boolean needToCallCallback) {
        if (identifiable == null) {
            // A null key is rejected with IllegalArgumentException before any lookup.
            throw new IllegalArgumentException("I can not delete null ssh key");
        }

        List<Connection> connections = getConnectionsUsingKey(
                identifiable.getLocalId());
        // getConnectionsUsingKey returns null when no host uses the key, which is treated the same
        // as an empty list.
        if (connections == null || connections.isEmpty()) {
            // Only this path uses the caller's needToCallCallback; the dialog path below passes
            // true.
            deleteKeyById(identifiable.getLocalId(), needToCallCallback);
            return;
        }

        AlertDialogs alertDialogs = new AlertDialogs(dialogBuilder);
        AlertDialog.Builder dialog = alertDialogs.deleteKeyAlert(identifiable.getLabel(), connections);
        dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {
            // The check keeps deletion to the positive button, even though only that button uses
            // this listener.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                deleteKeyById(identifiable.getLocalId(), true);
            }

            // Both buttons cancel and then dismiss, so any cancel listener on the dialog also
            // runs.
            dialog1.cancel();
            dialog1.dismiss();
        });

        dialog.setNegativeButton(R.string.cancel, (dialog1, which) -> {
            dialog1.cancel();
            dialog1.dismiss();
        });

        dialog.create().show();
    }

    private List<Connection> getConnectionsUsingKey(long keyId) {
        // Collects the hosts for every key, keyed by the key's local id cast to int, then returns
        // only the list for the requested key.
        SparseArray<List<Connection>> keyIdConnectionsMap = new SparseArray<>();

        List<Host> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();

        for (Host host : hosts) {
            Authentication identity = null;

            // Only remote hosts are checked; other host types never block deletion.
            if (host.getHostType() == HostType.remote) {
                identity = host.getSafeSshProperties().getIdentity();
            }

            // Hosts with no identity or no key on the identity are skipped.
            if (identity == null || identity.getSshKey() == null) {
                continue;
            }

            int keyLocalId = (int) identity.getSshKey().getIdInDatabase();

            List<Connection> connections = keyIdConnectionsMap.get(keyLocalId);
            if (connections == null) {
                connections = new ArrayList<>();
                keyIdConnectionsMap.put(keyLocalId, connections);
            }
            connections.add(host);
        }

        return keyIdConnectionsMap.get((int) keyId);
    }

    public void deleteKeyById(long localId, boolean needToCallCallback) {
        List<IdentityDBModel> itemList = AdapterRegistry.getInstance().getIdentityDBAdapter().getItemListWhichNotDeleted();
        for (IdentityDBModel item: itemList) {
            // Identities that point at the key lose the reference, and each one is sent through
            // putItem before the key itself is deleted.
            if (item.getSshKeyId() != null && item.getSshKeyId().equals(localId)) {
                item.setSshKeyId(null);
                AdapterRegistry.getInstance().getIdentityApiAdapter().putItem(item);
            }
        }
        // The key record is looked up by local id and passed straight to the API adapter's delete.
        sshKeyApiAdapter.deleteItem(sshKeyDbAdapter.getItemByLocalId(localId));

        // setOnKeysDeletedListener must have been called before any call that passes true here.
        if (needToCallCallback) {
            callback.onKeyDeleted();
        }
    }

    public void setOnKeysDeletedListener(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    public interface Callback {
        void onKeyDeleted();
    }
}
