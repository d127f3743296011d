/*
 * Gives each TransportType ordinal a case number for switch statements: SSH is 1, MOSH is 2, Local
 * is 3 and Telnet is 4.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import app.terminal.model.TransportType;

/**
 * Ordinal lookup table for switches over TransportType.
 */
public final class ProtocolSwitchMap {
    /**
     * One slot per TransportType constant; any constant not set below stays 0 and falls to a
     * switch's default branch.
     */
    public static final int[] $SwitchMap$lib$terminal$core$connection$options$type$ProtocolType = new int[TransportType.values().length];

    static {
        $SwitchMap$lib$terminal$core$connection$options$type$ProtocolType[TransportType.SSH.ordinal()] = 1;
        $SwitchMap$lib$terminal$core$connection$options$type$ProtocolType[TransportType.MOSH.ordinal()] = 2;
        $SwitchMap$lib$terminal$core$connection$options$type$ProtocolType[TransportType.Local.ordinal()] = 3;
        $SwitchMap$lib$terminal$core$connection$options$type$ProtocolType[TransportType.Telnet.ordinal()] = 4;
    }
}
