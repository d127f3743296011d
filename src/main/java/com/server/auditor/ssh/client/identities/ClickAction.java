package com.server.auditor.ssh.client.identities;

/**
 * An action run when a button is tapped, such as a floating menu item.
 */
public interface ClickAction {
    /**
     * In the keychain floating menu this runs on the tap, before the menu closes.
     */
    void execute();
}
