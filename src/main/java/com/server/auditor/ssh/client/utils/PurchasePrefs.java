/*
 * Reads purchase-related flags from boolean resources. It uses the application context's
 * Resources, fetched when each instance is constructed.
 */
package com.server.auditor.ssh.client.utils;

import android.content.res.Resources;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

public final class PurchasePrefs {

    private Resources resources;

    public PurchasePrefs() {
        if (this.resources == null) {
            this.resources = TermiusApplication.getTermiusAppContext().getResources();
        }
    }

    public boolean isPurchaseDismissedEnabled() {
        // The value comes from the resource set packaged with the build, not from a stored
        // preference.
        return resources.getBoolean(R.bool.purchase_dismissed_enable);
    }
}
