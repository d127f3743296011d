package com.server.auditor.ssh.client.billing;

/**
 * Receives the billing backend's news: prices loaded, a purchase completed or cancelled. Each
 * screen overrides what it shows; loaded prices refresh the prices and a completed purchase closes.
 */
public interface PremiumView {
    default void onSkuDetailsLoaded() { updatePrices(); }
    default void onPurchaseCompleted() { onClose(); }
    default void onPurchaseCancelled() {}
    default void updatePrices() {}
    default void onClose() {}
    default void dismissTrialPromo() {}
}
