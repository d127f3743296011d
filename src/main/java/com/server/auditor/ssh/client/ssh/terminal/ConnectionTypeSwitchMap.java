/*
 * Gives each ConnectionType ordinal a case number for switch statements: ssh is 1, local is 2 and
 * telnet is 3.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.server.auditor.ssh.client.models.connections.ConnectionType;

/**
 * Ordinal lookup table for switches over ConnectionType.
 */

public final class ConnectionTypeSwitchMap {
    /**
     * Sized to the enum's constant count so every ordinal is a valid index; any constant not set
     * below keeps 0, which matches no case.
     */
    public static final int[] $SwitchMap$com$server$auditor$ssh$client$models$connections$ConnectionType = new int[ConnectionType.values().length];

    static {
        $SwitchMap$com$server$auditor$ssh$client$models$connections$ConnectionType[ConnectionType.ssh.ordinal()] = 1;
        $SwitchMap$com$server$auditor$ssh$client$models$connections$ConnectionType[ConnectionType.local.ordinal()] = 2;
        $SwitchMap$com$server$auditor$ssh$client$models$connections$ConnectionType[ConnectionType.telnet.ordinal()] = 3;
    }
}
