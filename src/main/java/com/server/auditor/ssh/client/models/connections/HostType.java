package com.server.auditor.ssh.client.models.connections;

/**
 * Whether a connection runs a shell on this device or reaches another machine.
 */
public enum HostType {
    local,
    /**
     * The constant names are lower case, so name() gives "local" and "remote".
     */
    remote
}
