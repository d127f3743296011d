/*
 * Runs the lock-screen settings: PIN code, lock pattern, biometric unlock, lock timer, identity
 * sync and the analytics opt-in. PIN, pattern, biometric and timer state live in SecureStorage
 * under fixed keys. The check boxes are derived from that state at init, and refreshPinState
 * re-derives them and adds or removes the dependent rows. Changes that need the user to confirm
 * are deferred: a Runnable is stored in pendingActions under a request code, an activity is
 * started with that code through ActivityLauncher, and the host must pass results into
 * onActivityResult so the Runnable runs only on RESULT_OK. setActivityLauncher must be called
 * before any change or click that starts an activity.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.pincode.SaltedValue;
import com.server.auditor.ssh.client.pincode.pattern.LockPatternActivity;
import com.server.auditor.ssh.client.settings.BasePreferenceHandler;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;

import java.util.Arrays;

import kotlin.text.Charsets;

public class PinSecurityPreferences extends BasePreferenceHandler implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private ListPreference pinTimerPreference;
    private Preference changeCodePreference;
    private CheckBoxPreference touchIdPreference;
    private CheckBoxPreference pinCodePreference;
    private CheckBoxPreference lockPatternPreference;
    private CheckBoxPreference sendGaPreference;
    private CheckBoxPreference syncIdentitiesPreference;
    /**
     * timeLabels and timeValues are parallel arrays read from resources in initPreferences. The
     * label at index i describes the value at index i.
     */
    private String[] timeLabels;
    private String[] timeValues;
    /**
     * The host supplies this through setActivityLauncher. It stays null until then.
     */
    private ActivityLauncher activityLauncher;
    /**
     * Holds the result of the last device check in initTouchIdPreference. It stays false below API
     * level M, and it keeps its earlier value when neither permission is granted.
     */
    private boolean touchIdAvailable = false;
    /**
     * Holds one Runnable per request code, and a later put under the same code replaces the
     * earlier one. runPendingAction removes each entry once its result arrives, whatever the
     * result code.
     */
    private SparseArray<Runnable> pendingActions = new SparseArray<>();

    public PinSecurityPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    private void updatePinTimerSummary(int preferenceValue) {
        // 0 and 31 use the first and last labels as they are
        if (preferenceValue == 31 || preferenceValue == 0) {
            if (preferenceValue == 0) {
                pinTimerPreference.setSummary(timeLabels[0]);
            } else {
                pinTimerPreference.setSummary(timeLabels[timeLabels.length - 1]);
            }
        } else {
            int index = 0;
            for (int i = 0; i < timeValues.length; ++i) {
                if (timeValues[i].equals(String.valueOf(preferenceValue))) {
                    index = i;
                    break;
                }
            }
            pinTimerPreference.setSummary(String.format(context.getString(R.string.settings_pin_code_time_summary_format), timeLabels[index]));
        }
    }

    /**
     * Shows or hides the rows that depend on a lock being on. The PIN wording is used unless only
     * the pattern is checked. Callers must set both check boxes first, because this method
     * branches on them.
     */
    private void refreshPinState() {
        if (pinCodePreference.isChecked() || lockPatternPreference.isChecked()) {
            // The device check runs again here, so adding or removing a fingerprint since init is
            // picked up.
            initTouchIdPreference();
            if (touchIdAvailable) {
                category.addPreference(touchIdPreference);
            }
            category.addPreference(changeCodePreference);
            category.addPreference(pinTimerPreference);

            if (pinCodePreference.isChecked()) {
                changeCodePreference.setTitle(R.string.settings_change_pin_code_title);
                pinTimerPreference.setTitle(R.string.pin_code_time);
            } else {
                changeCodePreference.setTitle(R.string.change_lock_pattern);
                pinTimerPreference.setTitle(R.string.lock_pattern_time);
            }
            // A salted false is used as the default when nothing is stored. So with no stored
            // value, parseSaltedBoolean gives false and the box is unchecked.
            byte[] defaultKeyValue = SaltedValue.saltedValue(false, "7573655F746F7563685F6964").getBytes(Charsets.UTF_8);
            String parsedValue = new String(TermiusStorage.getInstance().getSecureStorage().get("7573655F746F7563685F6964", defaultKeyValue));
            boolean useTouchId = SaltedValue.parseSaltedBoolean(parsedValue,
                    "7573655F746F7563685F6964",
                    false);
            touchIdPreference.setChecked(useTouchId);
        } else {
            touchIdPreference.setChecked(false);
            changeCodePreference.setTitle(R.string.settings_change_pin_code_title);
            pinTimerPreference.setTitle(R.string.pin_code_time);
            category.removePreference(changeCodePreference);
            category.removePreference(pinTimerPreference);
            // Outside Pro mode the biometric row is left as initTouchIdPreference set it: greyed
            // with the upgrade summary, or already removed when the device check failed.
            if (TermiusStorage.getInstance().isProModeActive()) {
                category.removePreference(touchIdPreference);
            }
        }
    }

    /**
     * Returns true when the stored pattern value differs from the hashed disabled marker, which is
     * the opposite of what the name says. A missing key reads as the one-byte default, which is
     * compared the same way. Callers treat true as "a pattern is set".
     */
    private boolean isLockPatternDisabled() {
        SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
        byte[] key = CryptoHelper.hashPattern("disabled_lock_pattern").getBytes(Charsets.UTF_8);
        byte[] defaultValue = new byte[]{(byte) 0xfe};
        byte[] currentValue = storage.get("70696E5F73637265656E5F6C6F636B5F636F6465", defaultValue);
        boolean isDisabled = !Arrays.equals(currentValue, key);
        return isDisabled;
    }

    /**
     * Works like isLockPatternDisabled but for the PIN key. It returns true when the stored value
     * is not the hashed disabled-PIN marker, meaning a PIN is set.
     */
    private boolean isPinDisabled() {
        SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
        byte[] defaultKeyValue = CryptoHelper.hashSecret("disabled_pin_code").getBytes(Charsets.UTF_8);
        byte[] defaultValue = new byte[]{(byte) 0xff};
        byte[] currentValue = storage.get("709F710E0E866C56594C4DA715362B14321E3AE664C9", defaultValue);
        boolean isDisabled = !Arrays.equals(currentValue, defaultKeyValue);
        return isDisabled;
    }

    private void initSendGaPreference() {
        sendGaPreference = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_enable_sending_ga);
        // The opt-in defaults to true when the key has never been written.
        boolean isSending = preferences.getBoolean(context.getString(R.string.settings_key_enable_sending_ga), true);
        sendGaPreference.setChecked(isSending);
        sendGaPreference.setOnPreferenceChangeListener(this);
        category.addPreference(sendGaPreference);
    }

    private void initTouchIdPreference() {
        // Biometric unlock counts as available only on API level M or higher. The fingerprint
        // permission must be granted, or on P and above the biometric permission, and
        // BiometricManager.canAuthenticate must return BIOMETRIC_SUCCESS.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(context);
            boolean deviceSupportsFingerprint = ContextCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                boolean deviceSupportsBiometric = ContextCompat.checkSelfPermission(context, "android.permission.USE_BIOMETRIC") == PackageManager.PERMISSION_GRANTED;
                deviceSupportsFingerprint |= deviceSupportsBiometric;
            }
            boolean aspectsAvailable = deviceSupportsFingerprint;
            if (aspectsAvailable) {
                touchIdAvailable = biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
        }

        if (touchIdAvailable) {
            category.addPreference(touchIdPreference);
            // Outside Pro mode the row is shown greyed with an upgrade summary. Its checked state
            // is loaded here, since refreshPinState only loads it while a lock is on.
            if (!TermiusStorage.getInstance().isProModeActive()) {
                SpannableString touchIdTitle = new SpannableString(context.getString(R.string.settings_use_touch_id_title));
                touchIdTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, touchIdTitle.length(), 0);
                touchIdPreference.setTitle(touchIdTitle);
                SpannableString summary = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
                // The underline covers characters 0 to 18 of the upgrade text. The string must be
                // at least 18 characters long, or setSpan throws IndexOutOfBoundsException.
                summary.setSpan(new UnderlineSpan(), 0, 18, 0);
                summary.setSpan(new StyleSpan(Typeface.ITALIC), 0, summary.length(), 0);
                summary.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, summary.length(), 0);
                touchIdPreference.setSummary(summary);
                byte[] defaultKeyValue = SaltedValue.saltedValue(false, "7573655F746F7563685F6964").getBytes(Charsets.UTF_8);
                String parsedValue = new String(TermiusStorage.getInstance().getSecureStorage().get("7573655F746F7563685F6964", defaultKeyValue));
                boolean useTouchId = SaltedValue.parseSaltedBoolean(parsedValue,
                        "7573655F746F7563685F6964",
                        false);
                touchIdPreference.setChecked(useTouchId);
            }
        } else {
            category.removePreference(touchIdPreference);
        }
    }

    /**
     * Order matters here. The preferences are looked up, the device is checked, and the check
     * states are derived from storage before refreshPinState reads them. Only then are the Pro
     * styling, the listeners and the timer value applied.
     */
    private void initPinPreferences() {
        touchIdPreference = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_touch_id);
        pinCodePreference = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_pin_code);
        lockPatternPreference = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_lockpattern);
        changeCodePreference = findPreferenceByResId(R.string.settings_key_change_code);
        pinTimerPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_pin_code_timer);

        initTouchIdPreference();

        // Trace: with a PIN stored and the pattern holding its disabled marker, isPinDisabled() is
        // true and isLockPatternDisabled() is false, so only the PIN box is checked. If both look
        // set, neither box is checked.
        pinCodePreference.setChecked(isPinDisabled() && !isLockPatternDisabled());
        lockPatternPreference.setChecked(isLockPatternDisabled() && !isPinDisabled());

        refreshPinState();
        final SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();

        if (TermiusStorage.getInstance().isProModeActive()) {
            category.addPreference(lockPatternPreference);
        } else {
            SpannableString touchIdTitle = new SpannableString(context.getString(R.string.settings_use_lock_pattern_title));
            touchIdTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, touchIdTitle.length(), 0);
            lockPatternPreference.setTitle(touchIdTitle);
            SpannableString summary = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
            summary.setSpan(new UnderlineSpan(), 0, 18, 0);
            summary.setSpan(new StyleSpan(Typeface.ITALIC), 0, summary.length(), 0);
            summary.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, summary.length(), 0);
            lockPatternPreference.setSummary(summary);
        }

        touchIdPreference.setOnPreferenceChangeListener(this);
        pinCodePreference.setOnPreferenceChangeListener(this);
        lockPatternPreference.setOnPreferenceChangeListener(this);
        pinTimerPreference.setOnPreferenceChangeListener(this);
        changeCodePreference.setOnPreferenceClickListener(this);

        String defCode = "5";
        byte[] value = defCode.getBytes(Charsets.UTF_8);
        // The timer defaults to "5" when nothing is stored. Integer.valueOf throws
        // NumberFormatException if the stored bytes are not a decimal number.
        String pinTime = new String(storage.get("70696E5F636F64655F74696D65", value));
        pinTimerPreference.setValue(pinTime);
        updatePinTimerSummary(Integer.valueOf(pinTime));
    }

    private void initSyncPreference() {
        syncIdentitiesPreference = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_sync_identities);
        boolean isSyncEnabled = preferences.getBoolean(context.getString(R.string.settings_key_sync_identities), true);
        syncIdentitiesPreference.setChecked(isSyncEnabled);
        syncIdentitiesPreference.setOnPreferenceChangeListener(this);
        // Outside Pro mode the row is greyed and shown unchecked whatever is stored. Only the
        // checkbox is changed, not shared preferences.
        if (TermiusStorage.getInstance().isProModeActive()) {
            category.addPreference(syncIdentitiesPreference);
        } else {
            SpannableString syncTile = new SpannableString(context.getString(R.string.title_prefs_sync_key));
            syncTile.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, syncTile.length(), 0);
            syncIdentitiesPreference.setTitle(syncTile);
            SpannableString summary = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
            summary.setSpan(new UnderlineSpan(), 0, 18, 0);
            summary.setSpan(new StyleSpan(Typeface.ITALIC), 0, summary.length(), 0);
            summary.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, summary.length(), 0);
            syncIdentitiesPreference.setSummary(summary);
            syncIdentitiesPreference.setChecked(false);
        }
    }

    @Override
    public void initPreferences() {
        Resources resources = context.getResources();
        // Both arrays must be loaded before initPinPreferences, because updatePinTimerSummary
        // indexes into them.
        timeLabels = resources.getStringArray(R.array.time_pin_code);
        timeValues = resources.getStringArray(R.array.time_pin_code_values);

        initPinPreferences();
        initSyncPreference();
        initSendGaPreference();
    }

    public void setActivityLauncher(ActivityLauncher launcher) {
        activityLauncher = launcher;
    }

    /**
     * Any action other than setting a lock pattern opens the PIN screen with the given action,
     * including "pin_screen_action_change_code".
     */
    private void launchPinScreen(String action, int requestCode) {
        if (action.equals("pin_screen_action_set_lock_pattern")) {
            Intent intent = new Intent(LockPatternActivity.ACTION_SET_PATTERN, null, context, LockPatternActivity.class);
            // The lock pattern screen gets the current theme id as an extra. The PIN screen below
            // gets only the action string.
            intent.putExtra("theme_id", TermiusStorage.getInstance().getThemeId());
            activityLauncher.start(intent, requestCode);
        } else {
            Intent intent = new Intent(context, PinScreenActivity.class);
            intent.setAction(action);
            activityLauncher.start(intent, requestCode);
        }
    }

    /**
     * Pending actions run before the refresh, but runPendingAction only posts them. So
     * refreshPinState here sees the old state, and each Runnable calls refreshPinState again when
     * it runs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        runPendingAction(requestCode, resultCode);
        refreshPinState();
    }

    private void putPendingAction(int requestCode, Runnable runnable) {
        pendingActions.put(requestCode, runnable);
    }

    private void runPendingAction(int requestCode, int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            // When no action is stored under the code, a no-op Runnable is posted in its place.
            // new Handler() binds to the calling thread's Looper, so the action runs after this
            // callback returns.
            new Handler().post(pendingActions.get(requestCode, new Runnable() {
                @Override
                public void run() {
                    // do nothing
                }
            }));
        }
        // The entry is removed before the posted Runnable runs. A Runnable that registers a
        // follow-up under another code therefore keeps it, as 1013 does with 1004.
        pendingActions.remove(requestCode);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == touchIdPreference) {
            // Only Pro mode stores the choice, as a salted boolean under the biometric key.
            // Otherwise the onboarding screen opens with request code 106 and the box stays as it
            // was.
            if (TermiusStorage.getInstance().isProModeActive()) {
                touchIdPreference.setChecked((Boolean) newValue);
                SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
                byte[] value = SaltedValue.saltedValue((Boolean) newValue, "7573655F746F7563685F6964").getBytes(Charsets.UTF_8);
                storage.put("7573655F746F7563685F6964", value);
            } else {
                OnboardingActivity.start((AppCompatActivity) context, 106);
            }
        } else if (preference == pinCodePreference) {
            if (((Boolean) newValue)) {
                // Switching from pattern to PIN takes two steps. Confirming the current lock
                // (1013) registers and starts setting a PIN (1004). Only after that succeeds is
                // the pattern overwritten with its disabled marker and the boxes swapped.
                if (lockPatternPreference.isChecked()) {
                    putPendingAction(1013, new Runnable() {
                        @Override
                        public void run() {
                            putPendingAction(1004, new Runnable() {
                                @Override
                                public void run() {
                                    pinCodePreference.setChecked(true);
                                    lockPatternPreference.setChecked(false);
                                    TermiusStorage.getInstance().getSecureStorage().put("70696E5F73637265656E5F6C6F636B5F636F6465", CryptoHelper.hashPattern("disabled_lock_pattern").getBytes(Charsets.UTF_8));
                                    refreshPinState();
                                }
                            });
                            launchPinScreen("pin_screen_action_set_code", 1004);
                        }
                    });
                    Intent enterCodeIntent = new Intent(context, PinScreenActivity.class);
                    enterCodeIntent.setAction("pin_screen_action_confirm");
                    activityLauncher.start(enterCodeIntent, 1013);
                } else {
                    // With no pattern on, setting a new PIN (1004) is the only step.
                    putPendingAction(1004, new Runnable() {
                        @Override
                        public void run() {
                            pinCodePreference.setChecked(true);
                            if (lockPatternPreference.isChecked()) lockPatternPreference.setChecked(false);
                            refreshPinState();
                        }
                    });
                    launchPinScreen("pin_screen_action_set_code", 1004);
                }
            } else {
                // Turning the PIN off first asks for confirmation (1006). Only then is the PIN key
                // overwritten with the hashed disabled marker.
                putPendingAction(1006, new Runnable() {
                    @Override
                    public void run() {
                        pinCodePreference.setChecked(false);
                        TermiusStorage.getInstance().getSecureStorage().put("709F710E0E866C56594C4DA715362B14321E3AE664C9", CryptoHelper.hashSecret("disabled_pin_code").getBytes(Charsets.UTF_8));
                        refreshPinState();
                    }
                });
                Intent enterCodeIntent = new Intent(context, PinScreenActivity.class);
                enterCodeIntent.setAction("pin_screen_action_confirm");
                activityLauncher.start(enterCodeIntent, 1006);
            }
            // The boxes do not change yet, because false is returned and the Runnables have not
            // run. This call only re-applies the current state.
            refreshPinState();
        } else if (preference == lockPatternPreference) {
            if (TermiusStorage.getInstance().isProModeActive()) {
                if (((Boolean) newValue)) {
                    // Works like the PIN branch in reverse. Confirming the PIN (1016) leads to
                    // setting a pattern (1001), and only then is the PIN key overwritten with its
                    // disabled marker.
                    if (pinCodePreference.isChecked()) {
                        putPendingAction(1016, new Runnable() {
                            @Override
                            public void run() {
                                putPendingAction(1001, new Runnable() {
                                    @Override
                                    public void run() {
                                        lockPatternPreference.setChecked(true);
                                        pinCodePreference.setChecked(false);
                                        TermiusStorage.getInstance().getSecureStorage().put("709F710E0E866C56594C4DA715362B14321E3AE664C9", CryptoHelper.hashSecret("disabled_pin_code").getBytes(Charsets.UTF_8));
                                        refreshPinState();
                                    }
                                });
                                launchPinScreen("pin_screen_action_set_lock_pattern", 1001);
                            }
                        });
                        Intent enterCodeIntent = new Intent(context, PinScreenActivity.class);
                        enterCodeIntent.setAction("pin_screen_action_confirm");
                        activityLauncher.start(enterCodeIntent, 1016);
                    } else {
                        putPendingAction(1001, new Runnable() {
                            @Override
                            public void run() {
                                lockPatternPreference.setChecked(true);
                                pinCodePreference.setChecked(false);
                                refreshPinState();
                            }
                        });
                        launchPinScreen("pin_screen_action_set_lock_pattern", 1001);
                    }
                } else {
                    // Turning the pattern off is confirmed on the lock pattern screen itself
                    // (1003), not on the PIN screen.
                    putPendingAction(1003, new Runnable() {
                        @Override
                        public void run() {
                            lockPatternPreference.setChecked(false);
                            TermiusStorage.getInstance().getSecureStorage().put("70696E5F73637265656E5F6C6F636B5F636F6465", CryptoHelper.hashPattern("disabled_lock_pattern").getBytes(Charsets.UTF_8));
                            refreshPinState();
                        }
                    });
                    Intent enterCodeIntent = new Intent(LockPatternActivity.ACTION_CONFIRM_PATTERN, null, context, LockPatternActivity.class);
                    enterCodeIntent.putExtra("theme_id", TermiusStorage.getInstance().getThemeId());
                    activityLauncher.start(enterCodeIntent, 1003);
                }
                refreshPinState();
            } else {
                // Outside Pro mode the box is forced off and the onboarding screen opens with
                // request code 112.
                lockPatternPreference.setChecked(false);
                OnboardingActivity.start((AppCompatActivity) context, 112);
            }
        } else if (preference == pinTimerPreference) {
            // A new timer value is applied only after confirmation (1018). The Runnable captures
            // newValue and preference, so the choice is read when it runs.
            putPendingAction(1018, new Runnable() {
                @Override
                public void run() {
                    String preferenceValue = (String) newValue;
                    if (TextUtils.isEmpty(preferenceValue))
                        preferenceValue = "0";
                    SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
                    // "31" turns off both the PIN code and the lock pattern
                    if (preferenceValue.equals("31")) {
                        storage.put("70696E5F636F64655F74696D65", "5".getBytes(Charsets.UTF_8));
                        storage.put("709F710E0E866C56594C4DA715362B14321E3AE664C9", CryptoHelper.hashSecret("disabled_pin_code").getBytes(Charsets.UTF_8));
                        storage.put("70696E5F73637265656E5F6C6F636B5F636F6465", CryptoHelper.hashPattern("disabled_lock_pattern").getBytes(Charsets.UTF_8));
                        pinCodePreference.setChecked(false);
                        lockPatternPreference.setChecked(false);
                        ((ListPreference) preference).setValue("5");
                        updatePinTimerSummary(Integer.valueOf("5"));
                        refreshPinState();
                    } else {
                        // Any other value is stored as UTF-8 text. An empty choice becomes "0",
                        // which updatePinTimerSummary shows as the first label.
                        storage.put("70696E5F636F64655F74696D65", preferenceValue.getBytes(Charsets.UTF_8));
                        ((ListPreference) preference).setValue(preferenceValue);
                        updatePinTimerSummary(Integer.valueOf(preferenceValue));
                    }
                }
            });
            Intent enterCodeIntent = new Intent(context, PinScreenActivity.class);
            enterCodeIntent.setAction("pin_screen_action_confirm");
            activityLauncher.start(enterCodeIntent, 1018);
        } else if (preference == syncIdentitiesPreference) {
            // In Pro mode the new state is shown and the current SASettings are sent through the
            // sync service helper. Turning sync on also marks the SSH config table as
            // update-failed. Outside Pro mode the onboarding screen opens with request code 105.
            if (TermiusStorage.getInstance().isProModeActive()) {
                syncIdentitiesPreference.setChecked((Boolean) newValue);
                SASettings sync = new SASettings(context);
                AdapterRegistry.getInstance()
                        .getSyncServiceHelper()
                        .putSettings(sync);
                if ((Boolean) newValue) {
                    ContentValues contentValuesUpdate = new ContentValues();
                    contentValuesUpdate.put("status", 1);
                    AdapterRegistry.getInstance()
                            .getSshConfigDBAdapter()
                            .markTableAsUpdateFailed();
                }
            } else {
                OnboardingActivity.start((AppCompatActivity) context, 105);
            }
        } else if (preference == sendGaPreference) {
            // Only the check box is updated. Returning false below keeps the framework from
            // storing newValue itself.
            if ((Boolean) newValue) {
                sendGaPreference.setChecked(true);
            } else {
                sendGaPreference.setChecked(false);
            }
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == changeCodePreference) {
            // A PIN change goes straight to the PIN screen (1005) with no pending action, so its
            // result only triggers refreshPinState.
            if (pinCodePreference.isChecked()) {
                launchPinScreen("pin_screen_action_change_code", 1005);
            } else if (lockPatternPreference.isChecked()) {
                // Changing the pattern first confirms on the PIN screen under 1003, which replaces
                // any action already stored under that code. The new pattern screen then starts
                // under 1002, which has no follow-up action.
                putPendingAction(1003, new Runnable() {
                    @Override
                    public void run() {
                        launchPinScreen("pin_screen_action_set_lock_pattern", 1002);
                    }
                });
                Intent enterCodeIntent = new Intent(context, PinScreenActivity.class);
                enterCodeIntent.setAction("pin_screen_action_confirm");
                activityLauncher.start(enterCodeIntent, 1003);
            }
        }

        return false;
    }

    /**
     * Lets the host start an activity with a request code. Its results must come back through
     * onActivityResult.
     */
    public interface ActivityLauncher {
        void start(Intent intent, int requestCode);
    }

}
