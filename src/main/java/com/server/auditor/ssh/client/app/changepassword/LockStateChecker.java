/*
 * Reports lock state by reading the PIN and pattern entries from secure storage and comparing
 * their bytes with the marker hashes that sign-out writes.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.content.Context;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

import java.util.Arrays;

public final class LockStateChecker {
    private static final String EMPTY_CODE = "disabled_lock_pattern";
    private static final String EMPTY_PIN_CODE = "disabled_pin_code";

    public static boolean isLockPatternDisabled(Context context) {
        SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
        byte[] defaultCode = new byte[]{-2, -2, -2, -2, -3};
        byte[] emptyCode = CryptoHelper.hashPattern(EMPTY_CODE).getBytes(kotlin.text.Charsets.UTF_8);
        // The stored value is compared with the marker written when the lock is turned off
        byte[] code = storage.get("70696E5F73637265656E5F6C6F636B5F636F6465", defaultCode);
        // True when the stored bytes differ from the marker or equal the default array. Right
        // after clearSecureValues stores the marker, it yields false.
        return !Arrays.equals(code, emptyCode) || Arrays.equals(code, defaultCode);
    }

    public static boolean isPinCodeDisabled(Context context) {
        SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
        byte[] emptyPinCode = CryptoHelper.hashSecret(EMPTY_PIN_CODE).getBytes(kotlin.text.Charsets.UTF_8);
        byte[] defaultPinCode = new byte[]{-1, -1, -1, -1};
        byte[] pinCode = storage.get("70696E5F73637265656E5F696E74656E745F636F6465", defaultPinCode);
        // Same rule for the PIN entry, using hashSecret instead of hashPattern.
        return !Arrays.equals(pinCode, emptyPinCode) || Arrays.equals(pinCode, defaultPinCode);
    }

    public static boolean isAnyLockDisabled(Context context) {
        // The PIN check runs first; when it returns true, the pattern check is skipped.
        return isPinCodeDisabled(context) || isLockPatternDisabled(context);
    }
}
