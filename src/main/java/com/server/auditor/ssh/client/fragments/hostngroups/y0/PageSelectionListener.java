/*
 * Callback that reports a selected index or that page selection is done.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.y0;

public interface PageSelectionListener {

    void onDone();

    void onIndexSelect(int index);
}
