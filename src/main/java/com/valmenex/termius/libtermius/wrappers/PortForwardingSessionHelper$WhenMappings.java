/*
 * Maps ProxyType ordinals to switch case numbers: http to 1, socks to 2 and socks4 to 3, while any
 * other type stays 0.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.models.proxy.ProxyType;

public final class PortForwardingSessionHelper$WhenMappings {
    public static final int[] $EnumSwitchMapping$0 = new int[ProxyType.values().length];

    static {
        $EnumSwitchMapping$0[ProxyType.http.ordinal()] = 1;
        $EnumSwitchMapping$0[ProxyType.socks.ordinal()] = 2;
        $EnumSwitchMapping$0[ProxyType.socks4.ordinal()] = 3;
    }
}
