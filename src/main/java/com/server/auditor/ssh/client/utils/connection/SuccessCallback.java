/*
 * No-argument callback signalled when an operation succeeds.
 */
package com.server.auditor.ssh.client.utils.connection;

public interface SuccessCallback {
    void onSuccess();
}
