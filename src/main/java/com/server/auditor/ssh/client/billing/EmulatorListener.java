/*
 * Factory for the billing backend; it always returns a SubscriptionBillingManager.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;

public final class EmulatorListener {

    public static SubscriptionBilling create(Activity activity){
        return new SubscriptionBillingManager(activity);
    }
}
