package com.server.auditor.ssh.client.callbacks;

/**
 * A synced row: known by its local id and, once uploaded, by the server's id; its status tells
 * sync what to do with it (0 synced, 1 changed, 2 deleted).
 */
public interface IdentifiableItem {

    long getIdInDatabase();

    void setIdInDatabase(long idInDatabase);

    /**
     * -1 while the item was never uploaded.
     */
    Long getIdOnServer();

    /**
     * Pass only 0, 1 or 2; sync decides from it whether to upload or delete the row.
     */
    void setStatus(int status);
}
