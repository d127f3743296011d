/*
 * Single-method callback that receives a local database id as a long.
 */
package com.server.auditor.ssh.client.utils.connection;

public interface IdCallback {
    void onIdAvailable(long idInDatabase);
}
