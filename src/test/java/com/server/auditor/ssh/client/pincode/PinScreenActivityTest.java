package com.server.auditor.ssh.client.pincode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.text.Charsets;

/** The pin screen locks the app until its code is typed on its own keypad, and sets a code only when typed twice alike. */
@RunWith(RobolectricTestRunner.class)
public class PinScreenActivityTest {
    private static final String PIN_KEY = "70696E5F73637265656E5F696E74656E745F636F6465";
    private static final String LOCKED_KEY = "6170705F6C6F636B6564";
    private static final int[] DIGITS = {R.id.buttonNumPin0, R.id.buttonNumPin1, R.id.buttonNumPin2, R.id.buttonNumPin3,
            R.id.buttonNumPin4, R.id.buttonNumPin5, R.id.buttonNumPin6, R.id.buttonNumPin7, R.id.buttonNumPin8, R.id.buttonNumPin9};

    private static PinScreenActivity open(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinScreenActivity.class).setAction(action);
        return Robolectric.buildActivity(PinScreenActivity.class, intent).setup().get();
    }

    private static void type(PinScreenActivity activity, String code) {
        for (char c : code.toCharArray()) activity.findViewById(DIGITS[c - '0']).performClick();
    }

    private static boolean locked(SecureStorage storage) {
        return SaltedValue.parseSaltedBoolean(new String(storage.get(LOCKED_KEY, new byte[0]), Charsets.UTF_8), LOCKED_KEY, true);
    }

    @Test
    public void onlyTheStoredCodeUnlocks() {
        SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
        storage.put(PIN_KEY, CryptoHelper.hashSecret("1234").getBytes(Charsets.UTF_8));
        storage.put(LOCKED_KEY, SaltedValue.saltedValue(true, LOCKED_KEY).getBytes(Charsets.UTF_8));
        PinScreenActivity activity = open("pin_screen_action_enter");

        type(activity, "1235");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.try_again), ((TextView) activity.findViewById(R.id.textInPinScreen)).getText().toString());
        assertTrue(locked(storage));

        type(activity, "1234");
        assertTrue(activity.isFinishing());
        assertFalse(locked(storage));
    }

    @Test
    public void aNewCodeIsStoredOnlyWhenRepeated() {
        SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
        storage.put(PIN_KEY, CryptoHelper.hashSecret("disabled_pin_code").getBytes(Charsets.UTF_8));
        PinScreenActivity activity = open("pin_screen_action_set_code");

        type(activity, "4321");
        type(activity, "4322");
        assertFalse(activity.isFinishing());
        type(activity, "4321");
        assertTrue(activity.isFinishing());
        assertEquals(CryptoHelper.hashSecret("4321"), new String(storage.get(PIN_KEY, new byte[0]), Charsets.UTF_8));
    }
}
