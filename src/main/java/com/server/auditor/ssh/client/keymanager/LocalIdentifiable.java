package com.server.auditor.ssh.client.keymanager;

/**
 * An item of the keychain lists: its local id, its label and whether it is shared.
 */
public interface LocalIdentifiable {

    /**
     * The id of the item as kept locally, not its label.
     */
    long getLocalId();

    String getLabel();

    boolean isShared();
}
