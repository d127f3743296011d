/*
 * Builds the settings screen from its XML resource, finds each category by its key string and
 * hands it to a handler that wires its rows. Two handlers are kept in fields because results of
 * started activities come back here: request code 1007 goes to the fingerprint rows and every
 * other code to the PIN security rows. Below API 26 the fingerprint rows are removed. Otherwise
 * the toggle is synced with whether the gestures accessibility service is switched on, which is
 * read from the system's secure settings.
 */
package com.server.auditor.ssh.client.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.settings.preferences.AboutPreferences;
import com.server.auditor.ssh.client.settings.preferences.AccountPreferences;
import com.server.auditor.ssh.client.settings.preferences.ConnectionPreferences;
import com.server.auditor.ssh.client.settings.preferences.NotificationPreferences;
import com.server.auditor.ssh.client.settings.preferences.PinSecurityPreferences;
import com.server.auditor.ssh.client.settings.preferences.TerminalPreferences;
import com.server.auditor.ssh.client.settings.preferences.ThemePreferences;
import com.server.auditor.ssh.client.settings.terminal.input.FingerprintPreferences;
import com.server.auditor.ssh.client.settings.terminal.input.ShakePreferences;
import com.server.auditor.ssh.client.settings.terminal.input.VolumeKeyPreferences;
import com.server.auditor.ssh.client.utils.FingerprintGesturesService;

/** The settings list: each category's rows are set up by that category's handler. */
public class MainPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Kept so activity results can be forwarded to it; it starts activities through this
     * fragment's launcher.
     */
    private PinSecurityPreferences pinSecurityPreferences;
    /**
     * Kept so the return from accessibility settings can update the toggle again.
     */
    private FingerprintPreferences fingerprintPreferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come first: every findPreference below searches the hierarchy this inflates.
        setPreferencesFromResource(R.xml.settings_preferences, rootKey);
        Context context = requireActivity();
        FragmentManager fragments = requireActivity().getSupportFragmentManager();
        PreferenceCategory account = findPreference(getString(R.string.settings_key_account_category));
        PreferenceCategory theme = findPreference(getString(R.string.settings_key_theme_category));
        PreferenceCategory terminal = findPreference(getString(R.string.settings_key_terminal_category));
        PreferenceCategory connection = findPreference(getString(R.string.settings_key_connection_category));
        // The keys category is shared by three handlers: shake, volume key and fingerprint rows.
        PreferenceCategory keys = findPreference(getString(R.string.settings_key_keys_category));
        PreferenceCategory notification = findPreference(getString(R.string.settings_key_notification_category));
        PreferenceCategory security = findPreference(getString(R.string.settings_key_security_category));
        PreferenceCategory about = findPreference(getString(R.string.settings_key_about_category));
        // The account rows start through the base type: their handler keeps initPreferences protected.
        BasePreferenceHandler accountPreferences = new AccountPreferences(context, fragments, account);
        accountPreferences.initPreferences();
        new ThemePreferences(context, theme).initPreferences();
        new TerminalPreferences(context, fragments, terminal).initPreferences();
        new ConnectionPreferences(context, connection).initPreferences();
        new ShakePreferences(context, keys).initPreferences();
        new VolumeKeyPreferences(context, keys).initPreferences();
        fingerprintPreferences = new FingerprintPreferences(context, keys);
        fingerprintPreferences.initPreferences();
        // Activities started through this launcher report to this fragment's onActivityResult,
        // which routes request 1007 back to this handler.
        fingerprintPreferences.setActivityLauncher(this::startActivityForResult);
        // Fingerprint gestures reach the app only through its accessibility service (API 26 on).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            fingerprintPreferences.removeAllPreferences();
        } else {
            CheckBoxPreference enabled = findPreference(getString(R.string.settings_key_fingerprint_enable));
            // The toggle is shown as on only when the stored checkbox is checked and the service
            // is actually enabled; checked with the service off passes false.
            fingerprintPreferences.onFingerprintToggled(enabled.isChecked() && isFingerprintGestureServiceEnabled(context));
        }
        new NotificationPreferences(context, notification).initPreferences();
        pinSecurityPreferences = new PinSecurityPreferences(context, security);
        // Unlike the fingerprint handler, the launcher is set before initPreferences, so it
        // already exists during this handler's setup.
        pinSecurityPreferences.setActivityLauncher(this::startActivityForResult);
        pinSecurityPreferences.initPreferences();
        new AboutPreferences(context, about).initPreferences();
    }

    /** Results of the lock screens go to the security rows; 1007 is the return from accessibility settings. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from accessibility settings only the service state is re-read; the stored
        // checkbox is not consulted, unlike at creation.
        if (requestCode == 1007) {
            fingerprintPreferences.onFingerprintToggled(isFingerprintGestureServiceEnabled(requireContext()));
        } else {
            // Every code other than 1007 is forwarded, including codes this handler did not start.
            pinSecurityPreferences.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Whether the user has turned on the accessibility service that reads fingerprint gestures. */
    public static boolean isFingerprintGestureServiceEnabled(Context context) {
        // The setting holds enabled services as flattened component names joined by ':'; it is
        // null or empty when none is on.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        // Compared as ComponentName objects, so both the short ".Class" and the full flattened
        // form of the name match.
        ComponentName service = new ComponentName(context, FingerprintGesturesService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String name : splitter) {
            // An entry that cannot be parsed becomes null, never equals the service and is
            // skipped.
            if (service.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }
}
