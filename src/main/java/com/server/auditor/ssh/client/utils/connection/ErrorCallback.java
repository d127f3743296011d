/*
 * Single-method callback that receives the Throwable of a failed operation.
 */
package com.server.auditor.ssh.client.utils.connection;

public interface ErrorCallback {
    void onError(Throwable throwable);
}
