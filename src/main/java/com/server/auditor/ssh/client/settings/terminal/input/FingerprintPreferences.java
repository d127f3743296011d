/*
 * Manages the fingerprint-gesture switch and its four swipe-direction lists. initPreferences must
 * run first: it looks up the five preferences, fills the swipe summaries and routes the switch to
 * handleFingerprintToggle, while swipe changes go through the inherited list handler. A switch
 * change is applied only on Android O or newer, in pro mode and with the gesture accessibility
 * service enabled. Otherwise the user is sent to onboarding or, after a prompt, to accessibility
 * settings through the host's ActivityLauncher. onFingerprintToggled applies the state, showing
 * the swipe lists only in pro mode with the switch on.
 */
package com.server.auditor.ssh.client.settings.terminal.input;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.settings.MainPreferencesFragment;

public class FingerprintPreferences extends KeyPreferenceBase {

    private CheckBoxPreference fingerprintEnable;
    private ListPreference swipeUpPreference;
    private ListPreference swipeDownPreference;
    private ListPreference swipeLeftPreference;
    private ListPreference swipeRightPreference;
    /**
     * Holds the same context passed to the base class, used here for strings, colors, the prompt
     * and onboarding.
     */
    private Context context2;
    /**
     * Supplied by the host and null until setActivityLauncher is called.
     */
    private ActivityLauncher activityLauncher;

    public FingerprintPreferences(final Context context, final PreferenceCategory category) {
        super(context, category);
        this.context2 = context;
    }

    private void setupFingerprint() {
        fingerprintEnable = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_fingerprint_enable);
        // This listener is replaced by the lambda below, because a preference holds only one
        // change listener.
        fingerprintEnable.setOnPreferenceChangeListener(this);

        swipeUpPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_fingerprint_swipe_up);
        swipeDownPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_fingerprint_swipe_down);
        swipeLeftPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_fingerprint_swipe_left);
        swipeRightPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_fingerprint_swipe_right);

        updateSummary(swipeUpPreference);
        updateSummary(swipeDownPreference);
        updateSummary(swipeLeftPreference);
        updateSummary(swipeRightPreference);

        fingerprintEnable.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean isChecked = (Boolean) newValue;
            handleFingerprintToggle(isChecked);
            // Returning false keeps the framework from storing the value, so the checkbox changes
            // only when onFingerprintToggled calls setChecked.
            return false;
        });

        swipeUpPreference.setOnPreferenceChangeListener(this);
        swipeDownPreference.setOnPreferenceChangeListener(this);
        swipeLeftPreference.setOnPreferenceChangeListener(this);
        swipeRightPreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Goes through activityLauncher, so setActivityLauncher must have been called before the
     * prompt's agree button is pressed.
     */
    private void openAccessibilitySettings() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        activityLauncher.startActivityForResult(intent, 1007);
    }

    public void removeAllPreferences(){
        category.removePreference(fingerprintEnable);
        category.removePreference(swipeUpPreference);
        category.removePreference(swipeDownPreference);
        category.removePreference(swipeLeftPreference);
        category.removePreference(swipeRightPreference);
    }

    /**
     * These add and remove methods use the fields set in setupFingerprint, so they need
     * initPreferences first. Re-adding puts the same preference objects back into the category.
     */
    public void removeSwipePreferences(){
        category.removePreference(swipeUpPreference);
        category.removePreference(swipeDownPreference);
        category.removePreference(swipeLeftPreference);
        category.removePreference(swipeRightPreference);
    }

    @Override
    public void initPreferences() {
        setupFingerprint();
    }

    public void addSwipePreferences(){
        category.addPreference(swipeUpPreference);
        category.addPreference(swipeDownPreference);
        category.addPreference(swipeLeftPreference);
        category.addPreference(swipeRightPreference);
    }

    public void setActivityLauncher(ActivityLauncher activityLauncher){
        this.activityLauncher = activityLauncher;
    }

    /**
     * Public entry point for applying a state, also reached from handleFingerprintToggle once the
     * service check passes.
     */
    public void onFingerprintToggled( boolean isChecked) {
        fingerprintEnable.setChecked(isChecked);

        if(TermiusStorage.getInstance().isProModeActive()){
            if (fingerprintEnable.isChecked()) {
                addSwipePreferences();
            } else {
                removeSwipePreferences();
            }
        }else{
            // Without pro mode the swipe lists are hidden and the switch is grayed, with the first
            // 18 characters of its upgrade summary underlined, even though setChecked has already
            // applied isChecked.
            removeSwipePreferences();

            SpannableString title = new SpannableString(context2.getString(R.string.settings_fingerprint_swipe_enable_title));
            title.setSpan(
                    new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(context2, R.color.gray)),
                    0,
                    title.length(),
                    0
            );
            fingerprintEnable.setTitle(title);

            SpannableString summary = new SpannableString(context2.getString(R.string.settings_upgrade_to_pro));
            summary.setSpan(new UnderlineSpan(), 0, 18, 0);
            summary.setSpan(new StyleSpan(Typeface.ITALIC), 0, summary.length(), 0);
            summary.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(context2, R.color.gray)), 0, summary.length(), 0);
            fingerprintEnable.setSummary(summary);
        }
    }

    private void handleFingerprintToggle(boolean isEnabled) {
        // Below Android O nothing happens, so the switch keeps its previous state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if(TermiusStorage.getInstance().isProModeActive()){

                boolean isAccessibilityServiceEnabled = MainPreferencesFragment.isFingerprintGestureServiceEnabled(context2);

                // While the gesture service is off the switch is not changed. Agreeing opens
                // accessibility settings and declining just closes the prompt.
                if (!isAccessibilityServiceEnabled) {
                    new AlertDialog.Builder(context2)
                            .setTitle(R.string.settings_alert_dialog_fingerprint_title)
                            .setMessage(R.string.settings_alert_dialog_fingerprint_message)
                            .setPositiveButton(R.string.settings_alert_dialog_fingerprint_agree, (dialog, which) -> {
                                openAccessibilitySettings();
                            })
                            .setNegativeButton(R.string.settings_alert_dialog_fingerprint_disagree, (dialog, which) -> {

                            })
                            .show();
                } else {
                    onFingerprintToggled(isEnabled);
                }

            }else {
                // Without pro mode the toggle is not applied and onboarding opens, which requires
                // the context to be an AppCompatActivity.
                OnboardingActivity.start((AppCompatActivity) context2, 118);
            }

        }
    }

    /**
     * Implemented by the host so this handler can start an activity for a result.
     */
    public interface ActivityLauncher {
        void startActivityForResult(Intent intent, int requestCode);
    }
}
