package com.server.auditor.ssh.client.yubikey;

/**
 * Callback for a tap on a code read from a hardware key.
 */
public interface ItemClickListener {
    void onItemClick(YubiKeyCode item);
}
