/*
 * Callback invoked with the view that started a quick connect.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.view.View;

public interface QuickConnectListener {
    void onQuickConnect(View sender);
}
