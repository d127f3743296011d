package com.server.auditor.ssh.client.utils.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Events tracked before the app reaches the foreground wait, then reach Firebase Analytics with their properties. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @Test
    public void queuedEventReachesFirebaseWithItsProperties() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK");
        List<Bundle> logged = new CopyOnWriteArrayList<>();
        AppMeasurementSdk.getInstance(RuntimeEnvironment.getApplication()).registerOnMeasurementEventListener(
                (origin, name, params, timestamp) -> {
                    if (name.equals("purchase_dismissed")) logged.add(params);
                });

        AnalyticsTracker.getInstance().trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason.USER_CANCELED);
        Thread.sleep(300);
        assertTrue(logged.isEmpty());

        AnalyticsTracker.getInstance().onAppForeground();
        long end = SystemClock.uptimeMillis() + 15000;
        while (logged.isEmpty() && SystemClock.uptimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, logged.size());
        assertEquals("User Canceled", logged.get(0).getString("reason"));
    }
}
