/*
 * Labels a host by its host field alone, ignoring alias and user.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.z0;

import com.server.auditor.ssh.client.models.Host;

public class HostnameLabelProvider implements LabelProvider<Host> {

    @Override
    public String label(Host host) {
        return host.getHost();
    }
}
