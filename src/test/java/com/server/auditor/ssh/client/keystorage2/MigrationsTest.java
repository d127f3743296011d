package com.server.auditor.ssh.client.keystorage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Base64;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorageFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage upgrades move what they name. */
@RunWith(RobolectricTestRunner.class)
public class MigrationsTest {

    @Test
    public void keyMigrationMovesLegacyEntriesWhereTheSecureStorageReadsThem() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences keys = new TermiusKeyStorageFactory().createRepository(context);
        AppPreferences main = new DefaultPreferencesFactory().createRepository(context);
        keys.edit().putString("api_username", Base64.encodeToString("ann".getBytes(), Base64.NO_WRAP)).commit();

        new KeyMigration().migrate(null, keys, main);

        assertFalse(keys.contains("api_username"));
        byte[] moved = new SecureStorageFactory().create(null, keys, 0).get("6170695F757365726E616D65", new byte[0]);
        assertEquals("ann", new String(moved));
    }

    @Test
    public void preferenceUpgradesDropTheRetiredEntries() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences main = new DefaultPreferencesFactory().createRepository(context);
        main.edit().putInt("preferences_version", 8)
                .putBoolean("key_should_init_purchase_test", true)
                .putString("key_purchase_flow_a_b_type", "a_type")
                .putString("TermiusStorage.TrialValidUntil", "2020-01-01")
                .commit();

        TermiusStorage.getInstance().initialize();

        assertFalse(main.contains("key_should_init_purchase_test"));
        assertFalse(main.contains("key_purchase_flow_a_b_type"));
        assertFalse(main.contains("TermiusStorage.TrialValidUntil"));
        assertEquals(13, main.getInt("preferences_version", 0));
    }
}
