package com.server.auditor.ssh.client.callbacks;

/**
 * Receives the local ids a list hands on when one item or several selected items are acted on.
 */
public interface IdSelectionListener {

    void onIdSelected(long id);

    /**
     * Used when several items are acted on together; every entry is a local id.
     */
    void onIdsSelected(long[] ids);
}
