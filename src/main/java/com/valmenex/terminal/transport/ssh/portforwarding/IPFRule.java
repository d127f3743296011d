package com.valmenex.terminal.transport.ssh.portforwarding;

/**
 * A port forwarding rule: its type ("Local Rule", "Remote Rule" or "Dynamic Rule"), the local
 * bind address and port, and the target host and port on the far side.
 */
public interface IPFRule {
    int getId();

    String getType();

    /**
     * Returns the address the local side binds to, as given.
     */
    String getBoundAddress();

    int getLocalPort();

    String getHost();

    int getRemotePort();
}
