package com.valmenex.terminal.transport.ssh.connection;

/**
 * Receives lifecycle events of an SSH connection: established, closed, or failed.
 */
public interface ConnectionListener {
    /**
     * Called after connection is established
     */
    void onConnected();

    /**
     * Called after connection is closed
     */
    void onDisconnected();

    /**
     * Called after some error happened
     *
     * @param error An exception to describe error
     */
    void onFailed(Exception error);
}
