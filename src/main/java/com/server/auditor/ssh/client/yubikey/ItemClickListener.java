package com.server.auditor.ssh.client.yubikey;

/**
 * Callback for a tap on a ClickableItem.
 */
public interface ItemClickListener {
    void onItemClick(ClickableItem item);
}
