/*
 * Callback reporting whether a path item is selected, with its id.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

public interface PathSelectionListener {
    public void onPathChanged(boolean itemSelected, long itemId);
}
