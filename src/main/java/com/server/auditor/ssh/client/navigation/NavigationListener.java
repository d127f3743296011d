/*
 * Implements HistoryActions.Listener and keeps the ListenerManager passed in; it overrides no
 * methods itself.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.history.HistoryActions;

public final class NavigationListener implements HistoryActions.Listener {
    private final SshNavigationDrawerActivity.ListenerManager listenerManager;

    public NavigationListener(SshNavigationDrawerActivity.ListenerManager listenerManager2) {
        this.listenerManager = listenerManager2;
    }
}
