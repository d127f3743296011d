/*
 * Decides whether to push the premium features list on a signed-out user, and opens it when it
 * does. shouldShowPurchaseScreen reads the install time from the package manager and the
 * last-shown time from app preferences. It fires only when both are more than thirty days in the
 * past. It stamps the preference before opening the list, so any later call within thirty days
 * returns false.
 */
package com.server.auditor.ssh.client.billing;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;

public class PurchaseScreenHelper {
    private final AppCompatActivity activity;
    private final AppPreferences preferences;

    public PurchaseScreenHelper(AppCompatActivity activity) {
        this.activity = activity;
        preferences = TermiusStorage.getInstance().getPreferences();
    }

    private void openPremiumFeatures() {
        TermiusPremiumFeaturesListActivity.start(activity);
    }

    public boolean shouldShowPurchaseScreen() {
        // Signed-in users never see the screen, and the check runs before any package lookup.
        if (TermiusStorage.getInstance().isLoggedIn()) return false;

        PackageManager pm = activity.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);

            long timeSinceInstalled = System.currentTimeMillis() - packageInfo.firstInstallTime;
            long _30days = 1000L * 60 * 60 * 24 * 30; // 1000ms * 60 = 1 min * 60 = 1 hr * 24 = 1 day * 30 = 1 month

            if (timeSinceInstalled > _30days) {
                // A missing key yields 0, so a user who was never shown the screen measures from
                // the epoch and always passes the thirty-day test.
                long dateWhenLastShown = preferences.getLong("date_shown_purchase_screen", 0L);
                long timeSinceLastShown = System.currentTimeMillis() - dateWhenLastShown;
                if (timeSinceLastShown > _30days) {
                    preferences.edit().putLong("date_shown_purchase_screen", System.currentTimeMillis()).apply();
                    openPremiumFeatures();
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

}
