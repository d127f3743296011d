/*
 * Base for callbacks on host selection and deselection by id; startSync asks the registry's sync
 * helper for a full sync.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.app.AdapterRegistry;

public abstract class SyncHandler {

    public abstract void onHostSelected(long hostId);

    public abstract void onHostDeselected(long hostId);

    public void startSync() {
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }
}
