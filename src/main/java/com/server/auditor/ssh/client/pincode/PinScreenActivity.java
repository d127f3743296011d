/*
 * Locks the app behind a four-digit code or a lock pattern, and also runs the flows that set or
 * change that code. onCreate reads the stored code hash and pattern hash from secure storage and
 * decides what to do. It either marks the app unlocked and finishes, shows the numeric keypad, or
 * hands off to LockPatternActivity with request code 223. On the keypad, digits collect in
 * enteredPin, and the fourth digit routes to one check chosen by the codeRepeated and
 * codeConfirmed flags and the intent action. savedCode is the hash each check compares against,
 * and the set and change flows overwrite it to move from one stage to the next.
 */
package com.server.auditor.ssh.client.pincode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;
import com.server.auditor.ssh.client.pincode.pattern.BiometricPromptHelper;
import com.server.auditor.ssh.client.pincode.pattern.LockPatternActivity;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.Arrays;

import kotlin.text.Charsets;

public class PinScreenActivity extends TransparentStatusBarActivity {

    /**
     * Index n holds the button for digit n, and setupKeypad attaches one shared listener to each
     * of them.
     */
    private static final int[] numPadButtonIds = new int[]{
            R.id.buttonNumPin0, R.id.buttonNumPin1, R.id.buttonNumPin2, R.id.buttonNumPin3, R.id.buttonNumPin4,
            R.id.buttonNumPin5, R.id.buttonNumPin6, R.id.buttonNumPin7, R.id.buttonNumPin8, R.id.buttonNumPin9
    };
    /**
     * There is one dot per entered digit, so a code is complete at exactly four digits.
     */
    private static final int[] imageDotIds = new int[]{
            R.id.imageDot1, R.id.imageDot2, R.id.imageDot3, R.id.imageDot4};
    private TextView statusText;
    /**
     * Holds the digits typed so far. Its length drives the dots, and reaching four triggers a
     * check.
     */
    private StringBuilder enteredPin;
    /**
     * Starts as the stored code hash. In the set and change flows it is replaced by the first new
     * entry's hash, or by the disabled-code hash, to mark which stage comes next.
     */
    private String savedCode;
    /**
     * Set once a first new code has been entered; the next four digits then go to confirmNewCode.
     */
    private boolean codeRepeated;
    /**
     * Set once the current code has matched in the set or change flow; the next four digits then
     * go to verifyCode.
     */
    private boolean codeConfirmed;
    private SecureStorage secureStore;
    /**
     * The intent action. It decides whether the keypad unlocks or sets a code, and how the back
     * key behaves.
     */
    private String action;

    /**
     * Shows the first dotCount dots and hides the rest; for example, dotCount 2 shows dots 1 and 2
     * and hides dots 3 and 4. When wrong is true and dotCount is 0, the loop breaks at i = 0 and
     * leaves hiding to hideDots. All four dots therefore stay visible for 200 ms before they
     * vanish.
     */
    private void updateDots(int dotCount, boolean wrong) {
        for (int i = 0; i < 4; i++) {
            ImageView currentView = (ImageView) findViewById(imageDotIds[i]);
            if (wrong && dotCount == 0) {
                hideDots();
                break;
            }

            if (i < dotCount) {
                currentView.setVisibility(View.VISIBLE);
            } else {
                currentView.setVisibility(View.INVISIBLE);
            }
        }
    }

    // hides all dots after a short delay as visual feedback
    private void hideDots() {
        // The Handler binds to the looper of the calling thread, here the UI thread where the
        // click arrives, so the views are touched there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 4; i++) {
                    ImageView currentView = (ImageView) findViewById(imageDotIds[i]);
                    currentView.setVisibility(View.INVISIBLE);
                }
            }
        }, 200);
    }

    /**
     * Hashes the typed digits with CryptoHelper.hashSecret and compares the result to savedCode.
     * On a match, it writes the salted false value under the same key that serves as its salt,
     * then finishes. On a mismatch, it shows the try-again text and clears the entry; because
     * wrong is false, the dots hide at once.
     */
    private void verifyUnlockCode() {
        String enteredPinString = CryptoHelper.hashSecret(enteredPin.toString());

        if (savedCode.equals(enteredPinString)) {
            byte[] valueToPut = SaltedValue.saltedValue(false, "6170705F6C6F636B6564")
                    .getBytes(Charsets.UTF_8);
            TermiusStorage.getInstance().getSecureStorage()
                    .put("6170705F6C6F636B6564",
                            valueToPut);
            finish();
        } else {
            statusText.setText(R.string.try_again);
            enteredPin.delete(0, enteredPin.length());
            updateDots(enteredPin.length(), false);
        }
    }

    private void setupKeypad() {
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps each button id to its digit. Backspace removes the last digit and does
                // nothing when the entry is empty.
                switch (v.getId()) {
                    case R.id.buttonNumPin0:
                        enteredPin.append('0');
                        break;
                    case R.id.buttonNumPin1:
                        enteredPin.append('1');
                        break;
                    case R.id.buttonNumPin2:
                        enteredPin.append('2');
                        break;
                    case R.id.buttonNumPin3:
                        enteredPin.append('3');
                        break;
                    case R.id.buttonNumPin4:
                        enteredPin.append('4');
                        break;
                    case R.id.buttonNumPin5:
                        enteredPin.append('5');
                        break;
                    case R.id.buttonNumPin6:
                        enteredPin.append('6');
                        break;
                    case R.id.buttonNumPin7:
                        enteredPin.append('7');
                        break;
                    case R.id.buttonNumPin8:
                        enteredPin.append('8');
                        break;
                    case R.id.buttonNumPin9:
                        enteredPin.append('9');
                        break;
                    case R.id.buttonBackSpace:
                        if (enteredPin.length() > 0)
                            enteredPin.deleteCharAt(enteredPin.length() - 1);
                        break;
                }
                // Refreshes the dots after every press, including backspace.
                updateDots(enteredPin.length(), false);
                if (enteredPin.length() == 4) {
                    // codeRepeated is tested before codeConfirmed, and both take priority over the
                    // action. Set and change actions go to verifySetCode; any other action
                    // unlocks.
                    if (codeRepeated) {
                        confirmNewCode();
                    } else if (codeConfirmed) {
                        verifyCode();
                    } else {
                        if (action.equals("pin_screen_action_set_code")
                                || action.equals("pin_screen_action_change_code")) {
                            verifySetCode();
                        } else {
                            verifyUnlockCode();
                        }
                    }
                }
            }
        };

        // The ten number buttons and the backspace button share the single listener above.
        for (int n : numPadButtonIds) {
            Button numberButton = (Button) findViewById(n);
            numberButton.setOnClickListener(buttonListener);
        }

        ImageButton backSpaceButton = findViewById(R.id.buttonBackSpace);
        backSpaceButton.setOnClickListener(buttonListener);
    }

    /**
     * Runs after the current code has matched, when savedCode holds the disabled-code hash. The
     * first entry here becomes the new code: its hash replaces savedCode, and the user is asked to
     * repeat it. The next entry must equal that hash to be stored; on a mismatch savedCode is
     * kept, so only the repeat is retried. Example: old code 1234, new code 5678.
     * verifySetCode(1234) leads to verifyCode(5678), which saves the hash, and a second
     * verifyCode(5678) stores it.
     */
    private void verifyCode() {
        String enteredPinString = CryptoHelper.hashSecret(enteredPin.toString());
        String disabledCode = CryptoHelper.hashSecret("disabled_pin_code");

        if (savedCode.equals(disabledCode)) {
            statusText.setText(R.string.repeat_code);
            savedCode = enteredPinString;
            enteredPin.delete(0, enteredPin.length());
            updateDots(0, true);
        } else if (savedCode.equals(enteredPinString)) {
            secureStore.put("70696E5F73637265656E5F696E74656E745F636F6465", enteredPinString.getBytes(Charsets.UTF_8));
            finish();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_incorrect_code, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 60);
            toast.show();
            enteredPin.delete(0, enteredPin.length());
            updateDots(0, true);
        }
    }

    /**
     * When savedCode is the disabled-code hash, no code is set yet, so the entry is taken as the
     * new code and codeRepeated routes the next entry to confirmNewCode. Otherwise the entry must
     * match the existing code. On a match, savedCode becomes the disabled-code hash and
     * codeConfirmed is set, so verifyCode treats the next entry as the new code.
     */
    private void verifySetCode() {
        String enteredPinString = CryptoHelper.hashSecret(enteredPin.toString());
        String disabledCode = CryptoHelper.hashSecret("disabled_pin_code");

        if (savedCode.equals(disabledCode)) {
            statusText.setText(R.string.repeat_code);
            savedCode = enteredPinString;
            updateDots(0, true);
            enteredPin.delete(0, enteredPin.length());
            codeRepeated = true;
        } else if (savedCode.equals(enteredPinString)) {
            statusText.setText(R.string.set_new_code);
            enteredPin.delete(0, enteredPin.length());
            savedCode = disabledCode;
            updateDots(0, true);
            codeConfirmed = true;
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_incorrect_code, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 60);
            toast.show();
            enteredPin.delete(0, enteredPin.length());
            updateDots(0, true);
        }
    }

    /**
     * Compares the repeated entry with the first entry's hash. On a match, it stores the hash, not
     * the digits, as UTF-8 bytes under the code key, which is the same form normalizeCode and
     * onCreate read back. On a mismatch, codeRepeated stays true, so the user retries only the
     * repeat.
     */
    private void confirmNewCode() {
        String enteredPinString = CryptoHelper.hashSecret(enteredPin.toString());
        if (savedCode.equals(enteredPinString)) {
            secureStore.put("70696E5F73637265656E5F696E74656E745F636F6465", enteredPinString.getBytes(Charsets.UTF_8));
            finish();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_incorrect_code, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 60);
            toast.show();
            enteredPin.delete(0, enteredPin.length());
            updateDots(0, true);
        }
    }

    /**
     * Biometrics are offered only on API 23 and up, when not disabled in TermiusStorage, when either
     * the fingerprint or biometric permission is granted, when hardware is ready, and when the
     * stored salted flag reads true.
     */
    private boolean canUseBiometric() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        boolean shouldUseBiometric = !TermiusStorage.getInstance().isBiometricDisabled();

        BiometricManager biometricManager = BiometricManager.from(this);
        boolean hasPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // USE_BIOMETRIC exists only from API 28 and is ORed with the fingerprint permission,
            // so either one suffices.
            hasPermission |= ContextCompat.checkSelfPermission(
                    this, Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED;
        }

        // The result is ANDed in, so hardware that is ready cannot override a setting that is
        // disabled.
        shouldUseBiometric &= hasPermission
                && biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;

        // This salted false string is the default for the read, so a flag that was never stored
        // parses as false.
        byte[] secureStorageValue = SaltedValue.saltedValue(false, "7573655F746F7563685F6964").
                getBytes(Charsets.UTF_8);
        // parseSaltedBoolean yields true only for the key followed by "true". A wrong prefix or a
        // value that is too short falls back to false.
        String flagValue = SaltedValue.parseSaltedBoolean(new String(TermiusStorage.getInstance().getSecureStorage().get(
                "7573655F746F7563685F6964",
                secureStorageValue)), "7573655F746F7563685F6964", false)
                ? "true" : "false";
        shouldUseBiometric &= Boolean.parseBoolean(flagValue);
        return shouldUseBiometric;
    }

    /**
     * The callback runs on the main executor. On success it writes the same unlocked value as a
     * correct code and finishes, but it skips this if the activity is already finishing or
     * destroyed, for example after a code was entered meanwhile. Failure and error callbacks are
     * not overridden, so the keypad stays usable.
     */
    private void showBiometricPrompt() {
        BiometricPromptHelper.showPrompt(PinScreenActivity.this, getString(R.string.app_name),
                ContextCompat.getMainExecutor(PinScreenActivity.this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        if (!isFinishing() && !isDestroyed()) {
                            byte[] valueToPut = SaltedValue.saltedValue(false, "6170705F6C6F636B6564")
                                    .getBytes(Charsets.UTF_8);
                            TermiusStorage.getInstance().getSecureStorage()
                                    .put("6170705F6C6F636B6564",
                                            valueToPut);
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Prepared up front because both success branches write it.
        byte[] valueToPut = SaltedValue.saltedValue(false, "6170705F6C6F636B6564")
                .getBytes(Charsets.UTF_8);
        SecureStorage secureStorage = TermiusStorage.getInstance().getSecureStorage();

        switch (requestCode) {
            // Request 223 is the pattern screen launched by onCreate.
            case 223:
                switch (resultCode) {
                    case RESULT_OK:
                        secureStorage.put("6170705F6C6F636B6564", valueToPut);
                        finish();
                        break;
                    // On cancel, the activity finishes and sends the user to the home screen
                    // instead of into the locked app.
                    case RESULT_CANCELED: {
                        finish();
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                    // Result code 2 does the same as cancel and also shows an error toast. Any
                    // other result code is ignored.
                    case 2: {
                        finish();
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        Toast.makeText(PinScreenActivity.this,
                                R.string.lock_pattern_error_toast, Toast.LENGTH_LONG).show();
                    }
                    break;
                    default:
                        break;
                }
                break;
            // Request 165 acts only on RESULT_OK.
            case 165:
                if (resultCode == RESULT_OK) {
                    secureStorage.put("6170705F6C6F636B6564", valueToPut);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The set and confirm actions report RESULT_CANCELED to the caller, replacing the
        // RESULT_OK set in onCreate.
        if (action != null &&
                (action.equals("pin_screen_action_set_code")
                        || action.equals("pin_screen_action_confirm"))) {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        byte[] value = SaltedValue.saltedValue(false, "6170705F6C6F636B6564")
                .getBytes(Charsets.UTF_8);
        SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();

        // The theme is applied before super.onCreate so that it takes effect for the activity's
        // window.
        ThemeUtils.setThemeById(this, TermiusStorage.getInstance().getThemeId());
        super.onCreate(savedInstanceState);

        secureStore = TermiusStorage.getInstance().getSecureStorage();

        // The result defaults to OK; only onBackPressed changes it.
        setResult(RESULT_OK);
        action = getIntent().getAction();

        // These sentinels are returned when nothing is stored, and they are compared by content
        // below to detect that case.
        byte[] defaultCodePinHash = new byte[]{-3, -4, -5, -1};
        byte[] defaultPatternHash = new byte[]{-11, -2, -8, -2};

        byte[] disabledPin = CryptoHelper.hashSecret("disabled_pin_code").getBytes(Charsets.UTF_8);
        byte[] disabledPattern = CryptoHelper.hashPattern("disabled_lock_pattern")
                .getBytes(Charsets.UTF_8);

        byte[] pinPreference = storage.get("70696E5F73637265656E5F696E74656E745F636F6465", defaultCodePinHash);
        byte[] patternPreference = storage.get("70696E5F73637265656E5F6C6F636B5F636F6465", defaultPatternHash);
        // The keypad is wanted unless the stored value equals the disabled-code hash, or whenever
        // the action is set-code. A missing code returns the sentinel, which differs from the
        // disabled hash, so that case also opens the keypad.
        boolean shouldStartPinCodeScreen = !Arrays.equals(pinPreference, disabledPin) ||
                "pin_screen_action_set_code".equals(action);
        boolean shouldStartPatternScreen = !Arrays.equals(patternPreference, disabledPattern) ||
                "pin_screen_action_set_lock_pattern".equals(action);
        boolean shouldUseBiometric = canUseBiometric();

        // When neither lock is wanted, the app is marked unlocked and the activity finishes.
        // Execution continues, but both branches below are skipped because both flags are false.
        if (!shouldStartPinCodeScreen && !shouldStartPatternScreen) {
            storage.put("6170705F6C6F636B6564", value);
            finish();
        } else {
            // Biometrics are turned off whenever either the code or the pattern read returned its
            // sentinel.
            if (Arrays.equals(pinPreference, defaultCodePinHash) ||
                    Arrays.equals(patternPreference, defaultPatternHash)) {
                shouldUseBiometric = false;
            }
        }

        // The code screen wins when both locks are enabled.
        if (shouldStartPinCodeScreen) {
            setContentView(R.layout.ssh_pin_code);

            savedCode = new String(secureStore.get("70696E5F73637265656E5F696E74656E745F636F6465", defaultCodePinHash));
            savedCode = normalizeCode(savedCode);

            statusText = findViewById(R.id.textInPinScreen);
            codeRepeated = false;
            codeConfirmed = false;

            if (action != null &&
                    (action.equals("pin_screen_action_set_code")
                            || action.equals("pin_screen_action_change_code"))) {
                // In the set and change flows, the prompt reads set-new-code only when no code
                // exists. Biometrics are offered only when unlocking.
                if (savedCode.equals(new String(disabledPin, Charsets.UTF_8))) {
                    statusText.setText(R.string.set_new_code);
                }
            } else {
                if (shouldUseBiometric) {
                    showBiometricPrompt();
                }
            }

            // enteredPin is created before the keypad is wired, because the listener appends to
            // it.
            enteredPin = new StringBuilder();
            updateDots(0, false);
            setupKeypad();
        } else if (shouldStartPatternScreen) {
            // savedCode is loaded from the pattern key.
            savedCode = new String(secureStore.get("70696E5F73637265656E5F6C6F636B5F636F6465", defaultPatternHash));

            if (savedCode.equals(new String(disabledPin, Charsets.UTF_8))) {
                finish();
            }

            // Starts the pattern comparison. Its outcome returns to onActivityResult under request
            // 223, and the biometric extras let the pattern screen offer biometrics itself.
            Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
                    null, this, LockPatternActivity.class);
            intent.putExtra("theme_id", TermiusStorage.getInstance().getThemeId());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (shouldUseBiometric) {
                intent.putExtra(LockPatternActivity.IS_USE_BIOMETRIC_AUTH, true);
                intent.putExtra(LockPatternActivity.TITLE_FROM_ACTIVITY, getString(R.string.app_name));
            }

            startActivityForResult(intent, 223);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (action != null) {
                // Back during the enter action finishes the activity and opens the home screen, so
                // the locked app stays hidden. Back during a change just finishes; other actions
                // fall through to the default handling.
                if (action.equals("pin_screen_action_enter")) {
                    finish();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (action.equals("pin_screen_action_change_code")) {
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // a code still stored as four plain characters is encoded and saved back
    private String normalizeCode(String savedCode) {
        // A four-character value counts as a plain code. For example, "1234" becomes
        // hashSecret("1234") and is written back, so later reads skip this step. Any other length
        // is returned unchanged.
        if (savedCode.length() == 4) {
            savedCode = CryptoHelper.hashSecret(savedCode);
            secureStore.put("70696E5F73637265656E5F696E74656E745F636F6465", savedCode.getBytes(Charsets.UTF_8));
        }
        return savedCode;
    }
}
