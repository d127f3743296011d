/*
 * Labels a host by its alias if that is non-empty. Otherwise it uses user@host when the SSH user
 * is non-null, for example "root@db", or else the bare host.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.z0;

import com.server.auditor.ssh.client.models.Host;

public class AliasUserHostLabelProvider implements LabelProvider<Host> {
    @Override
    public String label(Host host) {
        return !host.getAlias().isEmpty() ?
                host.getAlias() : host.getSafeSshProperties().getUser() != null ?
                host.getSafeSshProperties().getUser() + "@" + host.getHost() : host.getHost();
    }
}
