/*
 * Receives SftpConnector results: a ready manager, an error message, or a disconnect.
 */
package com.server.auditor.ssh.client.transfer;

public interface SftpConnectionListener {

    void onConnected(BaseSftpManager manager);

    void onError(String error);

    void onDisconnected();
}
