/*
 * Wraps the Play Billing client for two auto-renewing subscriptions, monthly and annual. The
 * constructor connects and, once subscriptions prove supported, caches SKU details by id along
 * with the owned purchases. The price getters read that cache and fall back to defaults when it is
 * empty. launchPurchaseFlow records the chosen SKU in selectedSku before opening the store sheet.
 * onPurchasesUpdated later stores that SKU with the purchase token in preferences, syncs it when
 * the user is signed in, and notifies the PremiumView listener. Several getters re-query owned
 * purchases synchronously and overwrite the purchases list.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.updater.ThanksForSubscribing;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SubscriptionBillingManager implements PurchasesUpdatedListener, SubscriptionBilling {

    /**
     * Owned subscriptions from the last synchronous query; each refresh replaces the list
     * wholesale and never appends to it.
     */
    private List<Purchase> purchases;
    private BillingClient billingClient;
    private Activity activity;
    private PremiumView listener;
    /**
     * Maps SKU id to its store details; it stays empty until the async query in loadSkuDetails
     * succeeds, and each success refills it in full.
     */
    private Map<String, SkuDetails> skuDetailsMap;
    /**
     * SKU credited to a completed purchase. It starts as annual and launchPurchaseFlow overwrites
     * it, so the SKU saved with a purchase is whichever period was launched last.
     */
    private String selectedSku;

    SubscriptionBillingManager(Activity context) {
        Long ellapsed = System.currentTimeMillis();
        skuDetailsMap = new HashMap<>();
        purchases = new ArrayList<>();
        selectedSku = "annual_v5_99.00";
        activity = context;
        // The listener is this object, so every purchase result arrives in onPurchasesUpdated;
        // pending purchases are enabled on the builder.
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(activity);
        billingClientBuilder.setListener(this);
        billingClientBuilder.enablePendingPurchases();
        billingClient = billingClientBuilder.build();

        // The connection is asynchronous, so isReady can be false and the SKU cache empty right
        // after construction. A disconnect is only logged, with no reconnect attempt.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Timber.d("Billing service disconnected", new Object[0]);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is BillingResponseCode.OK; both the setup and the subscriptions feature check
                // must succeed before SKUs and purchases are loaded.
                if (billingResult.getResponseCode() == 0) {
                    if (billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {
                        loadSkuDetails();
                        refreshPurchases();
                    }
                }
            }
        });
    }

    /**
     * Requests store details for both subscription SKUs of type subs. On success it replaces the
     * whole cache and tells the listener; on failure it leaves the previous cache untouched.
     */
    private void loadSkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add("monthly_v5_9.99");
        skuList.add("annual_v5_99.00");
        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(skuList);
        paramsBuilder.setType("subs");
        SkuDetailsParams.Builder builder = paramsBuilder;
        billingClient.querySkuDetailsAsync(builder.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == 0) {
                skuDetailsMap.clear();
                for (SkuDetails skuDetail : skuDetailsList) {
                    skuDetailsMap.put(skuDetail.getSku(), skuDetail);
                }
                if (listener != null) {
                    listener.onSkuDetailsLoaded();
                }
            }
        });
    }

    /**
     * Synchronously reads owned subscriptions from the client; if the returned list is null, the
     * field stays cleared and empty.
     */
    private void refreshPurchases() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
        purchases.clear();
        if (purchasesResult.getPurchasesList() != null) {
            purchases = new ArrayList<>(purchasesResult.getPurchasesList());
        }
    }

    @Override
    public boolean isReady() {
        return billingClient.isReady();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Re-queries owned subscriptions and returns the token of the first one, or an empty string
     * when none is owned; with two owned purchases, the first one in the query's order wins.
     */
    @Override
    public String getToken() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
        purchases.clear();
        if (purchasesResult.getPurchasesList() != null) {
            purchases = new ArrayList<>(purchasesResult.getPurchasesList());
        }

        for (Purchase purchase : purchases) {
            return purchase.getPurchaseToken();
        }

        return "";
    }

    /**
     * Receives the result of every billing flow launched here. Failure codes only log a dismissal
     * reason to analytics. OK credits the purchases, USER_CANCELED also notifies the listener, and
     * ITEM_ALREADY_OWNED restores the existing token and sends the user to registration.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        switch (billingResult.getResponseCode()) {
            // -3 is SERVICE_TIMEOUT, -2 is FEATURE_NOT_SUPPORTED and -1 is SERVICE_DISCONNECTED;
            // each is only tracked.
            case -3:
                AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.CONNECTION_ISSUE);
                break;
            case -2:
                AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ITEM_ISSUE);
                break;
            case -1:
                AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.CONNECTION_ISSUE);
                break;
            case 0: {
                if (list != null) {
                    for (Purchase purchase : list) {
                        // Pending or unspecified purchases are skipped, so a pending purchase gets
                        // no stored token and no thank-you screen from this pass.
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        // The token is read from the purchase's raw JSON through the purchaseToken
                        // key.
                        PurchaseToken tokenHolder = gson.fromJson(purchase.getOriginalJson(), PurchaseToken.class);
                        AppPreferences preferences = TermiusStorage.getInstance().getPreferences();
                        // Token and SKU go in one edit, so both keys update together; the SKU
                        // comes from selectedSku at the last launch, not from the purchase itself.
                        preferences.edit().putString("sa_pro_purchase_tooken", tokenHolder.getPurchaseToken()).putString("sa_pro_subscription_sku", selectedSku).apply();

                        // Server sync runs only when signed in; otherwise the stored preferences
                        // are the only record of the purchase.
                        if (TermiusStorage.getInstance().isLoggedIn()) {
                            AdapterRegistry.getInstance().getSyncServiceHelper().updateSubscription(activity, tokenHolder.getPurchaseToken(), selectedSku);
                        }
                        Activity currentActivity = this.activity;
                        // Only a FragmentActivity can host the shared view model; other activities
                        // skip the state flag but still get the thank-you screen.
                        if (currentActivity instanceof FragmentActivity) {
                            FragmentActivity activity = (FragmentActivity) this.activity;
                            SubscriptionStateViewModel viewModel = ViewModelProviders.of(activity).get(SubscriptionStateViewModel.class);
                            viewModel.getLiveData().setValue(true);
                        }
                        ThanksForSubscribing.start(activity);
                        if (listener != null) {
                            listener.onPurchaseCompleted();
                        }
                    }
                }
                break;
            }
            // 1 is USER_CANCELED, the only non-OK code that also reaches the listener.
            case 1:
                AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.USER_CANCELED);
                if (listener != null) {
                    listener.onPurchaseCancelled();
                }
                break;
            // 2 is SERVICE_UNAVAILABLE, 3 is BILLING_UNAVAILABLE, 4 is ITEM_UNAVAILABLE, 5 is
            // DEVELOPER_ERROR, 6 is ERROR and 8 is ITEM_NOT_OWNED; all of them are only tracked.
            case 2:
                AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.CONNECTION_ISSUE);
                break;
            case 3:
                AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.BILLING_ISSUE);
                break;
            case 4:
                AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ITEM_ISSUE);
                break;
            case 6:
                AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ERROR);
                break; //error
            case 5:
                AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ERROR);
                break; //error
            case 8:
                AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ITEM_ISSUE);
                break;
            // 7 is ITEM_ALREADY_OWNED.
            case 7: {

                //In this case google believes our sub still active
                //So we not allow to add new
                AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.ITEM_ISSUE);
                // getToken re-queries owned purchases; with no token there is nothing to restore,
                // so the branch ends without notifying anyone.
                String token = getToken();

                if (TextUtils.isEmpty(token)) {
                    break;
                }

                if (listener != null) {
                    listener.onPurchaseCompleted();
                }

                // Stores the already-owned token with the SKU from the last launch, in two
                // separate edits.
                AppPreferences preferences = TermiusStorage.getInstance().getPreferences();
                preferences.edit().putString("sa_pro_purchase_tooken", token).apply();
                preferences.edit().putString("sa_pro_subscription_sku", selectedSku).apply();
                //Launch Login activity
                Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                intent.setAction("sa_action_registration");
                // Posts the not-restored event before opening the login screen with the
                // registration action; afterwards control falls into default, which only breaks.
                EventBusHolder.getEventBus().post(new SubscriptionNotRestoredEvent("Error code 7"));
                activity.startActivity(intent);
            }
            default:
                break;
        }
    }

    /**
     * Maps a period name to cached store details; a period other than monthly or yearly, or a
     * cache not yet loaded, yields the fixed USD fallback.
     */
    @Override
    public PriceInfo getPriceInfo(String period) {
        SkuDetails skuDetails = null;
        switch (period) {
            case "monthly":
                skuDetails = skuDetailsMap.get("monthly_v5_9.99");
                break;
            case "yearly":
                skuDetails = skuDetailsMap.get("annual_v5_99.00");
                break;
        }

        if (skuDetails != null) {
            // Micros become currency units by dividing by one million, so 99,000,000 micros gives
            // 99.0; the store's formatted price string is passed alongside.
            return new PriceInfo(skuDetails.getPriceCurrencyCode(), skuDetails.getPriceAmountMicros() / 1000000.0f, skuDetails.getPrice());
        }

        // Fallback while SKU details are not loaded
        return new PriceInfo("USD", 59.88f, "");
    }

    /**
     * Re-queries owned subscriptions to report the active SKU. With several, annual wins, and if
     * none is annual the field is returned. With exactly one, its first SKU is returned; with
     * none, the result is the SKU last launched or the annual default.
     */
    @Override
    public String getSelectedSku() {
        Purchase.PurchasesResult activePurchases = billingClient.queryPurchases("subs");
        purchases.clear();
        if (activePurchases.getPurchasesList() != null) {
            purchases = new ArrayList<>(activePurchases.getPurchasesList());
        }
        if (purchases.size() > 1) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().get(0).equals("annual_v5_99.00")) {
                    return purchase.getSkus().get(0);
                }
            }
        } else {
            for (Purchase purchase : purchases) {
                return purchase.getSkus().get(0);
            }
        }

        return selectedSku;
    }

    /**
     * Does nothing when the client is not connected or the period is neither yearly nor monthly.
     * Otherwise selectedSku is set first, so onPurchasesUpdated credits that plan, and the flow
     * gets whatever the cache holds for the SKU.
     */
    @Override
    public void launchPurchaseFlow(String period) {

        if (billingClient.isReady()) {
            switch (period) {
                case "yearly":
                    selectedSku = "annual_v5_99.00";
                    BillingFlowParams.Builder buildParamsAnnual = BillingFlowParams.newBuilder();
                    buildParamsAnnual.setSkuDetails(skuDetailsMap.get("annual_v5_99.00"));
                    BillingFlowParams flowParamsAnnual = buildParamsAnnual.build();
                    billingClient.launchBillingFlow(activity, flowParamsAnnual);
                    break;
                case "monthly":
                    selectedSku = "monthly_v5_9.99";
                    BillingFlowParams.Builder buildParamsMonthly = BillingFlowParams.newBuilder();
                    buildParamsMonthly.setSkuDetails(skuDetailsMap.get("monthly_v5_9.99"));
                    BillingFlowParams flowParamsMonthly = buildParamsMonthly.build();
                    billingClient.launchBillingFlow(activity, flowParamsMonthly);
                    break;
            }
        }
    }

    /**
     * Reads the price key from the raw store JSON of the cached details; returns an empty string
     * for an unknown period or when details are not loaded yet.
     */
    @Override
    public String getPriceString(String period) {
        SkuDetails skuDetails = null;
        com.google.gson.Gson gson = new com.google.gson.Gson();
        PriceResponse priceResponse = null;
        switch (period) {
            case "monthly":
                skuDetails = skuDetailsMap.get("monthly_v5_9.99");
                if (skuDetails != null) {
                    priceResponse = gson.fromJson(skuDetails.getOriginalJson(), PriceResponse.class);

                }
                break;
            case "yearly":
                skuDetails = skuDetailsMap.get("annual_v5_99.00");
                if (skuDetails != null) {
                    priceResponse = gson.fromJson(skuDetails.getOriginalJson(), PriceResponse.class);
                }
                break;
        }
        if (priceResponse != null) {
            return priceResponse.getPrice();
        }

        return "";
    }

    @Override
    public void setListener(PremiumView premiumPurchaseViewHolder) {
        listener = premiumPurchaseViewHolder;
    }

    /**
     * Needs a live connection and a successful subscriptions feature check, the same gate the
     * constructor uses before loading.
     */
    @Override
    public boolean isSubscriptionSupported() {
        return billingClient.isReady() && billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0;
    }

    /**
     * Purchase results come through onPurchasesUpdated, so no activity result is consumed here.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Gson target holding only the purchaseToken field of a purchase's raw JSON; other keys are
     * ignored.
     */
    private class PurchaseToken {
        @com.google.gson.annotations.SerializedName("purchaseToken")
        private String purchaseToken;

        public String getPurchaseToken() {
            return purchaseToken;
        }
    }

    /**
     * Gson target holding only the price field of a SKU's raw JSON.
     */
    private class PriceResponse {
        @com.google.gson.annotations.SerializedName("price")
        private String price;

        public String getPrice() {
            return price;
        }
    }
}
