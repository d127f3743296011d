/*
 * Runs subscription purchase and restore for a screen on top of a SubscriptionBilling backend. It
 * either resends an existing token, starts a new purchase after an online check, or opens the
 * subscription web page when store billing is unavailable. A found token goes to the sync service
 * when the user is logged in; otherwise it is saved to preferences and registration opens. Restore
 * results reach screens over the event bus, so addListener and removeListener must be paired. It
 * also formats prices and builds the yearly savings label.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.utils.AsyncOnlineCheckerKt;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

public class BillingManager {
    private Activity activity;
    private SubscriptionBilling subscriptionBilling;

    public BillingManager(Activity activity) {
        this.subscriptionBilling = EmulatorListener.create(activity);
        this.activity = activity;
    }

    private void subscribeMonthly() {
        // The check is asynchronous, so the purchase flow or the toast comes only after this
        // method has returned. Returning null satisfies the Kotlin callback's Unit result.
        AsyncOnlineCheckerKt.asyncOnlineChecker(isInternetAvailable -> {
            if (isInternetAvailable) {
                subscriptionBilling.launchPurchaseFlow("monthly");
            } else {
                showToast(activity.getString(R.string.toast_internet_available));
            }
            return null;
        });
    }

    private void subscribeYearly() {
        AsyncOnlineCheckerKt.asyncOnlineChecker(isInternetAvailable -> {
            if (isInternetAvailable) {
                subscriptionBilling.launchPurchaseFlow("yearly");
            } else {
                showToast(activity.getString(R.string.toast_internet_available));
            }
            return null;
        });

    }

    /**
     * Resends the existing purchase when the backend is ready and holds both a token and a SKU. A
     * ready backend with no token starts a yearly purchase instead, and a backend that is not
     * ready leaves this doing nothing.
     */
    private void updateExistingSubscription() {
        if (subscriptionBilling.isReady() &&
                (!TextUtils.isEmpty(subscriptionBilling.getToken()) && !TextUtils.isEmpty(subscriptionBilling.getSelectedSku()))) {
            handleSubscriptionPurchase(subscriptionBilling.getToken(), subscriptionBilling.getSelectedSku());
        } else if (subscriptionBilling.isReady() && TextUtils.isEmpty(subscriptionBilling.getToken())) {
            subscribe("yearly");
        }
    }

    /**
     * Store billing is used only when it is both enabled and supports subscriptions; otherwise
     * callers fall back to the web page.
     */
    private boolean isSubscriptionAvailable() {
        return subscriptionBilling.isEnabled() && subscriptionBilling.isSubscriptionSupported();
    }

    public String getSelectedSku() {
        return subscriptionBilling.getSelectedSku();
    }

    public String getToken() {
        return subscriptionBilling.getToken();
    }

    /**
     * Builds the display price as symbol plus number. For example, USD 1234.5 under an English
     * default locale gives "$" and "1,234.50", so the result is "$1,234.50". An unknown currency
     * code makes Currency.getInstance throw.
     */
    public String getCurrencyPrice(String sku) {
        PriceInfo billingPrice = getPriceInfo(sku);

        java.util.Currency c = java.util.Currency.getInstance(billingPrice.getCurrencyCode());
        // The symbol follows the user's formatting locale where that category exists (API 24 and
        // later), and English otherwise.
        String currencyCode = c.getSymbol(android.os.Build.VERSION.SDK_INT >=
                 android.os.Build.VERSION_CODES.N ?
                Locale.getDefault(Locale.Category.FORMAT) : Locale.ENGLISH);

        NumberFormat formatCurrencyWithoutCode = NumberFormat.getCurrencyInstance(Locale.ENGLISH);
        formatCurrencyWithoutCode.setCurrency(c);

        DecimalFormat newDecimalFormat = (DecimalFormat) formatCurrencyWithoutCode;
        DecimalFormatSymbols newDecimalFormatSymbols = newDecimalFormat.getDecimalFormatSymbols();
        // Blanking the formatter's own symbol keeps English grouping and fraction digits, so the
        // locale's symbol can be prefixed. The trim drops any whitespace left where the symbol
        // was.
        newDecimalFormatSymbols.setCurrencySymbol("");
        newDecimalFormat.setDecimalFormatSymbols(newDecimalFormatSymbols);

        return currencyCode + formatCurrencyWithoutCode.format(billingPrice.getPrice()).trim();
    }

    /**
     * Only monthly and yearly are tracked for analytics. The method then resends an existing token
     * and SKU, or buys the requested plan, or without store billing opens the subscription page in
     * a browser.
     */
    public void launchPurchase(String subscription) {
        switch (subscription) {
            case "monthly":
                AnalyticsTracker.getInstance().trackBillingPeriod(AvoAnalytics.BillingPeriod.MONTHLY);
                break;
            case "yearly":
                AnalyticsTracker.getInstance().trackBillingPeriod(AvoAnalytics.BillingPeriod.YEARLY);
                break;
        }

        if (isSubscriptionAvailable()) {
            // Holding both a token and a SKU means a purchase already exists, so it is resent
            // rather than bought again.
            if (!TextUtils.isEmpty(subscriptionBilling.getToken()) &&
                    !TextUtils.isEmpty(subscriptionBilling.getSelectedSku())) {
                updateExistingSubscription();
            } else {
                subscribe(subscription);
            }
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.vendor.example/subscription"));
            // When no app can open the page, a dialog shows the address instead.
            if (i.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(i);
            } else {
                new android.app.AlertDialog.Builder(activity)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage("https://www.vendor.example/subscription")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Unlike launchPurchase, this never starts a new purchase; without both a token and a SKU it
     * does nothing.
     */
    public void restore() {
        if (isSubscriptionAvailable()) {
            if (!TextUtils.isEmpty(subscriptionBilling.getToken()) &&
                    !TextUtils.isEmpty(subscriptionBilling.getSelectedSku())) {
                updateExistingSubscription();
            }
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.vendor.example/subscription"));
            if (i.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(i);
            } else {
                new android.app.AlertDialog.Builder(activity)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage("https://www.vendor.example/subscription")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }

        }
    }

    /**
     * Receives restore failures only while this manager is registered through addListener.
     */
    @Subscribe
    public void onSubscriptionNotUpdated(SubscriptionNotRestoredEvent event) {
        Toast.makeText(activity, R.string.error_restore_subscription, Toast.LENGTH_LONG).show();
    }


    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public PriceInfo getPriceInfo(String sku) {
        return subscriptionBilling.getPriceInfo(sku);
    }

    public String getPriceString(String sku) {
        return subscriptionBilling.getPriceString(sku);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        subscriptionBilling.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers both the screen's listener and this manager. EventBus throws if an object is
     * registered twice, so each call needs a matching removeListener first.
     */
    public void addListener(SubscriptionListener subscriptionListener) {
        EventBusHolder.getEventBus().register(subscriptionListener);
        EventBusHolder.getEventBus().register(this);
    }

    public void removeListener(SubscriptionListener subscriptionListener) {
        EventBusHolder.getEventBus().unregister(subscriptionListener);
        EventBusHolder.getEventBus().unregister(this);
    }

    /**
     * Logged-in users have the purchase sent to the sync service. Others get the view model flag
     * set, the token and SKU kept in preferences for use after sign-up, and the registration
     * screen opened.
     */
    private void handleSubscriptionPurchase(String token, String sku) {
        if (TermiusStorage.getInstance().isLoggedIn()) {
            AdapterRegistry.getInstance().getSyncServiceHelper().updateSubscription(activity, token, sku);
        } else {
            // Without an account, keep the purchase and open registration
            if (activity instanceof FragmentActivity) {
                // The view model is scoped to the activity, so its screens see the pending
                // purchase; other activity types skip this step.
                SubscriptionStateViewModel viewModel = ViewModelProviders.of(((FragmentActivity) activity)).get(SubscriptionStateViewModel.class);
                viewModel.getLiveData().setValue(true);
            }
            TermiusStorage.getInstance().getPreferences().edit()
                    .putString("sa_pro_purchase_tooken", token)
                    .putString("sa_pro_subscription_sku", sku)
                    .apply();

            Intent i = new Intent(activity, LoginActivity.class);
            i.setAction("sa_action_registration");
            activity.startActivity(i);
        }
    }

    public void setView(PremiumView listener) {
        subscriptionBilling.setListener(listener);
    }

    // Percentage saved by the yearly plan compared with twelve monthly payments
    public String getSavings(String priceMounthly, String priceYearly){
        // Stripping every non-digit also removes the decimal separator, so the ratio holds when
        // both prices have the same number of fraction digits. For example, "$9.99" and "$99.99"
        // become 999 and 9999, and 100 - 9999 / 11988 * 100 = 16.59, which is truncated to "SAVE
        // 16%". If either string has no digits, the label has no number.
        String priceM = priceMounthly.replaceAll("\\D+","");
        String priceY = priceYearly.replaceAll("\\D+","");
        if(!TextUtils.isEmpty(priceM) && !TextUtils.isEmpty(priceY)) {
            Double savings = 100.0 - Double.valueOf(priceY) / (Double.valueOf(priceM) * 12.0) * 100.0;
            return "SAVE " + savings.intValue() + "%";
        }

        return "SAVE %";
    }

    public boolean isReady(){
        return subscriptionBilling != null && subscriptionBilling.isReady();
    }

    /**
     * Names other than monthly and yearly are ignored.
     */
    private void subscribe(String sku){
        switch (sku){
            case "monthly":
                subscribeMonthly();
                break;
            case "yearly":
                subscribeYearly();
                break;
        }
    }

    /**
     * Screens implement this to receive successful restores once they are added through
     * addListener.
     */
    public interface SubscriptionListener {
        @Subscribe
        void onSubscriptionUpdated(SubscriptionRestoredEvent event);
    }

    public void onDestroy() {
        subscriptionBilling.onDestroy();
    }
}
