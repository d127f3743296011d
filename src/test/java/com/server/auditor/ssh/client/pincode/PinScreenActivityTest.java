/*
 * Drives the PIN and pattern lock screens by clicking their buttons and grid cells, and reads or
 * seeds the lock state directly in the shared secure storage. The PIN test sets a code through the
 * set action, then checks it through the enter action. The pattern test seeds hashed values with
 * lock and carries the pattern screen's result back to the PIN screen by hand. isLocked reads the
 * flag in the salted form that lock writes.
 */
package com.server.auditor.ssh.client.pincode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.pincode.pattern.LockPatternActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The app lock: a PIN is set by typing it twice and then unlocks the app; a stored pattern is asked for instead. */
@RunWith(RobolectricTestRunner.class)
public class PinScreenActivityTest {
    /**
     * Secure storage entry names for the PIN hash, the pattern hash and the lock flag, used as
     * given by lock and isLocked.
     */
    private static final String PIN = "70696E5F73637265656E5F696E74656E745F636F6465";
    private static final String PATTERN = "70696E5F73637265656E5F6C6F636B5F636F6465";
    private static final String LOCKED = "6170705F6C6F636B6564";
    private static final int[] DIGITS = {R.id.buttonNumPin0, R.id.buttonNumPin1, R.id.buttonNumPin2, R.id.buttonNumPin3,
            R.id.buttonNumPin4, R.id.buttonNumPin5, R.id.buttonNumPin6, R.id.buttonNumPin7, R.id.buttonNumPin8, R.id.buttonNumPin9};

    private final SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();

    @Test
    public void aPinTypedTwiceIsSetAndThenOnlyItUnlocksTheApp() {
        Activity setting = start(PinScreenActivity.class, "pin_screen_action_set_code");
        type(setting, "1234");
        // The first entry of a code only asks for it again, so the screen stays open until a
        // second matching entry.
        assertFalse(setting.isFinishing());
        type(setting, "1234");
        assertTrue(setting.isFinishing());

        Activity unlocking = start(PinScreenActivity.class, "pin_screen_action_enter");
        type(unlocking, "4321");
        // A wrong code keeps the screen open and swaps the prompt for the try-again text.
        assertEquals(unlocking.getString(R.string.try_again), ((TextView) unlocking.findViewById(R.id.textInPinScreen)).getText().toString());
        assertFalse(unlocking.isFinishing());
        type(unlocking, "1234");
        assertTrue(unlocking.isFinishing());
        assertFalse(isLocked());
    }

    @Test
    public void aStoredPatternIsAskedForAndFailsAfterFiveWrongTries() {
        lock(CryptoHelper.hashSecret("disabled_pin_code"), CryptoHelper.hashPattern("0148"));
        Activity pinScreen = start(PinScreenActivity.class, "pin_screen_action_enter");
        // The app's activity callbacks may ask for the pin first, as for any first activity.
        Intent asked = shadowOf(pinScreen).getNextStartedActivityForResult().intent;
        if ("pin_screen_action_enter".equals(asked.getAction())) {
            asked = shadowOf(pinScreen).getNextStartedActivityForResult().intent;
        }
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, asked.getAction());

        Activity pattern = Robolectric.buildActivity(LockPatternActivity.class, asked).setup().get();
        draw(pattern, 0, 1, 4, 8);
        ShadowActivity shadow = shadowOf(pattern);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Robolectric does not pass results between activities, so the OK result is delivered to
        // the PIN screen by hand, and that delivery is what clears the lock.
        shadowOf(pinScreen).receiveResult(asked, shadow.getResultCode(), null);
        assertFalse(isLocked());

        Activity wrong = Robolectric.buildActivity(LockPatternActivity.class, asked).setup().get();
        // A fresh pattern screen gets the reversed pattern five times, and after the fifth miss it
        // must report RESULT_FAILED and finish.
        for (int i = 0; i < 5; i++) {
            draw(wrong, 8, 4, 1, 0);
        }
        assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(wrong).getResultCode());
        assertTrue(wrong.isFinishing());
    }

    private void lock(String pinHash, String patternHash) {
        storage.put(PIN, pinHash.getBytes(StandardCharsets.UTF_8));
        storage.put(PATTERN, patternHash.getBytes(StandardCharsets.UTF_8));
        storage.put(LOCKED, SaltedValue.saltedValue(true, LOCKED).getBytes(StandardCharsets.UTF_8));
    }

    private boolean isLocked() {
        // A missing flag reads as an empty string, and false is passed as the default, so a
        // missing lock counts as unlocked.
        return SaltedValue.parseSaltedBoolean(new String(storage.get(LOCKED, new byte[0]), StandardCharsets.UTF_8), LOCKED, false);
    }

    private static Activity start(Class<? extends Activity> type, String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).setAction(action);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // Each character indexes DIGITS by its offset from '0', so only 0 to 9 are valid;
            // anything else falls outside the array.
            activity.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    private static void draw(Activity activity, int... dots) {
        ViewGroup grid = activity.findViewById(R.id.lock_pattern_grid);
        for (int dot : dots) {
            grid.getChildAt(dot).performClick();
        }
        activity.findViewById(R.id.lock_pattern_done).performClick();
    }
}
