/*
 * Receives the adapter position of a clicked row; HistoryCommandsAdapter never passes -1.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

public interface ItemClickListener {
    void onItemClick(int position);
}
