/*
 * Seeds old-format entries in the app's two preference repositories, one for keys and one for
 * general settings. Each test then runs either a single migration directly or the whole start-up
 * initialisation. Afterwards it checks that the old entries are gone, and that the values can be
 * read back from secure storage under their new names. For plain preferences it checks instead
 * that retired entries are dropped and the version is raised.
 */
package com.server.auditor.ssh.client.keystorage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Base64;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorageFactory;

import java.security.KeyStore;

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
        // The legacy value is stored Base64-encoded without line wrapping, while the read-back
        // below compares plain text, so the migration must decode it on the way.
        keys.edit().putString("api_username", Base64.encodeToString("ann".getBytes(), Base64.NO_WRAP)).commit();

        new KeyMigration().migrate(null, keys, main);

        assertFalse(keys.contains("api_username"));
        // Reading through a new SecureStorage built over the same keys repository proves the entry
        // landed where that storage looks; a missing entry would come back as the empty default
        // and fail the comparison.
        byte[] moved = new SecureStorageFactory().create(null, keys, 0).get("6170695F757365726E616D65", new byte[0]);
        assertEquals("ann", new String(moved));
    }

    @Test
    public void theStartOfAnInstallFromBeforeTheUpgradeMovesItsOldFormatAccountValues() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences keys = new TermiusKeyStorageFactory().createRepository(context);
        AppPreferences main = new DefaultPreferencesFactory().createRepository(context);
        // Clearing the keys repository makes the initialisation see an install from before the
        // upgrade, with the account values only in their old place in the main preferences.
        keys.edit().clear().commit();
        main.edit().putString("SA_USERNAME", "ann@example.com").putString("SA_KEY", "token").commit();

        TermiusStorage.getInstance().initialize();

        assertFalse(main.contains("SA_USERNAME") || main.contains("SA_KEY"));
        SecureStorage secure = TermiusStorage.getInstance().getSecureStorage();
        assertEquals("ann@example.com", new String(secure.get("6170695F757365726E616D65", new byte[0])));
        assertEquals("token", new String(secure.get("6170695F617574686F72697A6174696F6E", new byte[0])));
    }

    @Test
    public void preferenceUpgradesDropTheRetiredEntries() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences main = new DefaultPreferencesFactory().createRepository(context);
        // Starting at version 8 makes the initialisation apply the later upgrades, which must
        // remove all three seeded entries and leave the version at 13.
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

    @Test
    public void lockSettingsMoveToSecureStorageAndTheResetTimeoutClearsTheLocks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences keys = new TermiusKeyStorageFactory().createRepository(context);
        AppPreferences main = new DefaultPreferencesFactory().createRepository(context);
        main.edit().putString("pin_code_time", "21").putBoolean("app_locked", true).commit();

        new LockSettingsMigration().migrate(KeyStore.getInstance(KeyStore.getDefaultType()), keys, main);

        SecureStorage secure = new SecureStorageFactory().create(null, keys, 0);
        // The old time "21" is expected back as "5", so the migration maps this setting rather
        // than copying it.
        assertEquals("5", new String(secure.get("70696E5F636F64655F74696D65", new byte[0])));
        // The flag is stored as its own entry name followed by the value, the salted form that the
        // PIN screen tests build with SaltedValue.
        assertEquals("6170705F6C6F636B6564true", new String(secure.get("6170705F6C6F636B6564", new byte[0])));
        assertEquals(CryptoHelper.hashSecret("disabled_pin_code"), new String(secure.get("709F710E0E866C56594C4DA715362B14321E3AE664C9", new byte[0])));
        assertFalse(main.contains("pin_code_time"));
        assertFalse(main.contains("app_locked"));
    }
}
