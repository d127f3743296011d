/*
 * Callback interface that receives a connection's state as an int code.
 */
package com.server.auditor.ssh.client.session;

public interface ConnectionListener {
    void onStateChanged(int stateCode);
}
