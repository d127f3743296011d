/*
 * Orders hosts by display name, ignoring case: the alias when non-empty, otherwise the host
 * address, so a host with empty alias and address "db" sorts before alias "web".
 */
package com.server.auditor.ssh.client.adapters.common.comparators;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

public class HostAliasComparator implements Comparator<Host> {
    @Override
    public int compare(Host lhs, Host rhs) {
        String left = lhs.getAlias();
        String right = rhs.getAlias();
        return (!TextUtils.isEmpty(left) ? left : lhs.getHost())
                .compareToIgnoreCase(!TextUtils.isEmpty(right) ? right : rhs.getHost());
    }
}
