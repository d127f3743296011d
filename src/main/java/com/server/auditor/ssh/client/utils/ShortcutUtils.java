/*
 * Publishes launcher shortcuts for the three highest-ranked hosts, each opening
 * SshNavigationDrawerActivity with a connect action and the host id. updateDynamicShortcuts
 * replaces the shortcut set on each call. getTopHosts ranks all hosts loaded through
 * AdapterRegistry and keeps the first three.
 */
package com.server.auditor.ssh.client.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.common.comparators.HostAliasComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.HostInteractionComparator;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.changepassword.LockStateChecker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShortcutUtils {

    @TargetApi(25)
    public static void updateDynamicShortcuts(Context context) {
        // ShortcutManager exists only from API 25, so older devices return here.
        if (Build.VERSION.SDK_INT < 25) return;
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        // When either LockStateChecker check returns true, existing shortcuts are removed and none
        // are published.
        if (LockStateChecker.isPinCodeDisabled(context) || LockStateChecker.isLockPatternDisabled(context)) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }
        List<Host> hosts = getTopHosts();
        List<ShortcutInfo> shortcutInfoList = new ArrayList<>();
        for (Host host : hosts) {
            Intent intent = new Intent("android.intent.action.CONNECT_HOST", Uri.EMPTY,
                    context, SshNavigationDrawerActivity.class);
            intent.putExtra("shortcut_connection_id", host.getId());
            // The shortcut id is "id" plus the host id, giving one stable shortcut per host, and
            // the same host id travels in the shortcut_connection_id extra.
            shortcutInfoList.add(new ShortcutInfo.Builder(context, "id" + host.getId())
                    .setShortLabel(host.getHeaderText())
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_new_host))
                    .setIntent(intent)
                    .build());
        }
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcutInfoList);
    }

    private static List<Host> getTopHosts() {
        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();

        List<Host> hosts = adapterRegistry.getHostsDBAdapter().getItemsForBaseAdapter();

        HostAliasComparator aliasComparator = new HostAliasComparator();
        HostInteractionComparator interactionComparator = new HostInteractionComparator();

        // The lambda names its first argument o2, so the order is: highest use counter first, then
        // the interaction comparator reversed, then the alias comparator in its own order.
        // Example: counters 7, 2 and 7 put both 7s ahead of the 2, and the interaction comparator
        // decides between the two 7s.
        Collections.sort(hosts, (o2, o1) -> {
            int comparatorOutput;
            comparatorOutput = Integer.valueOf(o1.getUseCounter()).compareTo(o2.getUseCounter());
            if (comparatorOutput == 0) {
                comparatorOutput = interactionComparator.compare(o1, o2);
            }
            if (comparatorOutput == 0) {
                comparatorOutput = aliasComparator.compare(o2, o1);
            }
            return comparatorOutput;
        });
        // With fewer than three hosts all of them are returned, and the result is a subList view
        // of the sorted list.
        int top = Math.min(3, hosts.size());
        return hosts.subList(0, top);
    }
}
