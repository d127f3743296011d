/*
 * Receives a long-pressed row's position; the returned boolean tells whether the press was
 * consumed.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

public interface ItemLongClickListener {
    boolean onItemLongClick(int position);
}
