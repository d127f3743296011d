/*
 * Contract for a store billing backend. It covers readiness and support checks, the current token
 * and SKU, prices, purchase launch with results reported to a PremiumView, and teardown.
 */
package com.server.auditor.ssh.client.billing;

import android.content.Intent;

public interface SubscriptionBilling {
    boolean isReady();

    boolean isEnabled();

    boolean isSubscriptionSupported();

    String getSelectedSku();

    String getToken();

    PriceInfo getPriceInfo(String sku);

    String getPriceString(String sku);

    void setListener(PremiumView listener);

    void launchPurchaseFlow(String sku);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
