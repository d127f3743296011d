package com.server.auditor.ssh.client.callbacks;

import android.view.View;

/**
 * The screen that hosts the drawer's fragments: they reach its billing manager, quick connect,
 * subscription state, views and strings through it.
 */
public interface SelectionMarker {
    void publishBillingManager();

    void openQuickConnect();

    void refreshSubscriptionState();

    /**
     * Looks up a view in the host's layout by its view id.
     */
    View findView(int resource);

    String getStringResource(int resourceId);
}
