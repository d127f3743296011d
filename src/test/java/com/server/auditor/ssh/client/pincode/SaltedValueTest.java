package com.server.auditor.ssh.client.pincode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The lock flags are stored salted with their key; only a value carrying that key is read back. */
public class SaltedValueTest {

    @Test
    public void flagReadsBackOnlyUnderItsOwnSalt() {
        String stored = SaltedValue.saltedValue(true, "6170705F6C6F636B6564");
        // The stored form is the salt followed by the flag's text, e.g. "ab" + "true" gives
        // "abtrue".
        assertEquals("6170705F6C6F636B6564true", stored);
        assertTrue(SaltedValue.parseSaltedBoolean(stored, "6170705F6C6F636B6564", false));
        assertFalse(SaltedValue.parseSaltedBoolean(SaltedValue.saltedValue(false, "ab"), "ab", true));
        // Another key's value, or one too short to hold a flag, gives the default.
        assertTrue(SaltedValue.parseSaltedBoolean("cdfalse", "ab", true));
        // "abtr" carries the salt but only two characters of "true", so the default comes back.
        assertFalse(SaltedValue.parseSaltedBoolean("abtr", "ab", false));
    }
}
