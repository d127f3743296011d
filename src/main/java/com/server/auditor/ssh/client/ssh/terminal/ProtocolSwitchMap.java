package com.server.auditor.ssh.client.ssh.terminal;

import lib.terminal.core.connection.options.type.ProtocolType;

/**
 * Ordinal lookup table for switches over ProtocolType.
 */
public final class ProtocolSwitchMap {
    /**
     * Maps each ProtocolType ordinal to a case number from 1 to 4; unlisted protocols stay 0.
     */
    public static final int[] $SwitchMap$lib$terminal$core$connection$options$type$ProtocolType = new int[ProtocolType.values().length];

    static {
        $SwitchMap$lib$terminal$core$connection$options$type$ProtocolType[ProtocolType.SSH.ordinal()] = 1;
        $SwitchMap$lib$terminal$core$connection$options$type$ProtocolType[ProtocolType.MOSH.ordinal()] = 2;
        $SwitchMap$lib$terminal$core$connection$options$type$ProtocolType[ProtocolType.Local.ordinal()] = 3;
        $SwitchMap$lib$terminal$core$connection$options$type$ProtocolType[ProtocolType.Telnet.ordinal()] = 4;
    }
}
