/*
 * Checks that a failed field decryption becomes a crypto_error analytics event held back until the
 * app comes to the foreground. A listener on the measurement SDK records every event name and
 * collects the parameters of crypto_error events. A cipher that returns null for every value makes
 * decryption of a tag fail. A marker event logged after the failure shows, once it arrives, that
 * no error event has gone out yet. onAppForeground then releases the error event, carrying the
 * tag's type, id and action.
 */
package com.server.auditor.ssh.client.utils.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.server.auditor.ssh.client.crypto.FieldCryptor;
import com.server.auditor.ssh.client.crypto.api.StringCipher;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A tag that cannot be decrypted is reported; the event waits for the foreground, then reaches Firebase Analytics with its properties. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @Test
    public void decryptionFailureReachesFirebaseWithItsProperties() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK");
        // Copy-on-write lists are used because the listener runs on the SDK's own thread while the
        // test reads them.
        List<Bundle> logged = new CopyOnWriteArrayList<>();
        List<String> names = new CopyOnWriteArrayList<>();
        AppMeasurementSdk.getInstance(RuntimeEnvironment.getApplication()).registerOnMeasurementEventListener(
                (origin, name, params, timestamp) -> {
                    names.add(name);
                    if (name.equals("crypto_error")) logged.add(params);
                });
        // Returning null for every value makes each decryption attempt fail.
        StringCipher cipherWithoutKey = new StringCipher() {
            public String encrypt(String value) { return null; }
            public String decrypt(String value) { return null; }
        };
        // The label is a value this cipher cannot decrypt; id 7 is what the reported event must
        // carry.
        TagFullData tag = new Gson().fromJson("{\"id\":7,\"label\":\"bm90IGEgY2lwaGVydGV4dA==\"}", TagFullData.class);

        // decryptFields returns null when a field fails to decrypt, rather than a partly filled
        // object.
        assertNull(new FieldCryptor(cipherWithoutKey).decryptFields(tag, TagFullData.class));
        // An event logged after the failure arrives after anything that the failure had logged.
        FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).logEvent("later_event", null);
        await(() -> names.contains("later_event"));
        assertTrue(logged.isEmpty());

        AnalyticsTracker.getInstance().onAppForeground();
        await(() -> !logged.isEmpty());
        assertEquals(1, logged.size());
        assertEquals("Tag", logged.get(0).getString("entity_type"));
        assertEquals(7L, logged.get(0).getLong("entity_id"));
        assertEquals("Decryption", logged.get(0).getString("crypto_action"));
    }

    /**
     * Waits up to 15 seconds, checking every 50 ms. It returns quietly on timeout, so the asserts
     * after each call decide the outcome.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
