/*
 * Callback pair that reports either a selected position or a cancelled selection.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.y0;

public interface ItemSelectionListener {
    void onSelect(int position);

    void onCancel();
}
