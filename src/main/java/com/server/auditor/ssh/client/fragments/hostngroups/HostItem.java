/*
 * A list row wrapping a Host, built with the host view type from ListItemType and a null second
 * argument. Equality and the hash defer to the wrapped host and treat null as equal to null.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.models.Host;

import kotlin.jvm.internal.Intrinsics;

public final class HostItem extends PathContainer {
    private final Host host;

    public HostItem(Host host) {
        super(ListItemType.Companion.getHostViewType(), null);
        this.host = host;
    }

    public final Host getHost() {
        return host;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof HostItem) {
                HostItem hostItem = (HostItem) other;
                // Two HostItem rows are equal whenever their Host objects are equal, so
                // Host.equals decides whether rows match.
                if (Intrinsics.areEqual(host, hostItem.host)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Host host = this.host;
        return host != null ? host.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "HostContainer(host=" + host + ")";
    }
}
