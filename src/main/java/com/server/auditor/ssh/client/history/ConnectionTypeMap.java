/*
 * Builds a table indexed by ConnectionType ordinal that gives ssh 1, telnet 2 and local 3, so code
 * can switch on small fixed ints. Every other type keeps the array default of 0.
 */
package com.server.auditor.ssh.client.history;

import com.server.auditor.ssh.client.models.connections.ConnectionType;

public final class ConnectionTypeMap {

    // Ordinal lookup table for switching over connection types
    public static final int[] $SwitchMap$com$server$auditor$ssh$client$models$connections$ConnectionType = new int[ConnectionType.values().length];

    static {
        $SwitchMap$com$server$auditor$ssh$client$models$connections$ConnectionType[ConnectionType.ssh.ordinal()] = 1;
        $SwitchMap$com$server$auditor$ssh$client$models$connections$ConnectionType[ConnectionType.telnet.ordinal()] = 2;
        $SwitchMap$com$server$auditor$ssh$client$models$connections$ConnectionType[ConnectionType.local.ordinal()] = 3;
    }
}
