/*
 * Labels a host by its alias. It falls back to the host field when the alias is null or empty,
 * because TextUtils.isEmpty returns true for both.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.z0;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

public class AliasOrHostLabelProvider implements LabelProvider<Host> {
    @Override
    public String label(Host host) {
        String result = host.getAlias();
        if (TextUtils.isEmpty(result)) {
            result = host.getHost();
        }

        return result;
    }
}
