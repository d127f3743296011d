/*
 * States a connection attempt can report, with unknown as the fallback.
 */
package com.server.auditor.ssh.client.history;

public enum ConnectionStatus {
    unknown,
    connecting,
    success,
    canceled,
    failed
}
