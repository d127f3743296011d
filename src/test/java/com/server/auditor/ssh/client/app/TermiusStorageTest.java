/*
 * Uses the shared storage singleton. Paid features turn on only once pro mode, a stored API key
 * and a "Premium" account type are all set, and DefaultCryptor seals strings with the local key
 * that the storage holds.
 */
package com.server.auditor.ssh.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.crypto.DefaultCryptor;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The storage the application opens at start: paid features follow the server's account state, and the local key seals what is stored. */
@RunWith(RobolectricTestRunner.class)
public class TermiusStorageTest {

    @Test
    public void paidFeaturesNeedProModeAndAnActivePaidAccount() {
        TermiusStorage storage = TermiusStorage.getInstance();
        storage.setProMode(true);
        // Pro mode alone is not enough while no API key is stored.
        assertFalse(storage.isProModeActive());

        storage.setApiKey(new ApiKey("ann@example.com", "token", "c2FsdA==", "aG1hYw=="));
        storage.getPreferences().edit().putString("key_account_user_type", "Premium expired").commit();
        // The account type "Premium expired" does not count as "Premium".
        assertFalse(storage.isProModeActive());

        storage.getPreferences().edit().putString("key_account_user_type", "Premium").commit();
        assertTrue(storage.isProModeActive());

        // Setting the pro account flag and then clearing it leaves the feature off.
        storage.setProAccount(true);
        storage.setProAccount(false);
        assertFalse(storage.isProModeActive());
    }

    @Test
    public void localEncryptionRoundTripsAndAnotherKeyCannotReadIt() {
        DefaultCryptor cryptor = new DefaultCryptor();
        String sealed = cryptor.encrypt("secret");
        assertNotEquals("secret", sealed);
        assertEquals("secret", cryptor.decrypt(sealed));

        TermiusStorage.getInstance().setLocalKey(new SecretKeySpec(new byte[32], "AES"));
        // The cryptor uses the key that storage holds when it decrypts, so once that key is
        // replaced, decrypting returns null instead of throwing.
        assertNull(cryptor.decrypt(sealed));
    }
}
