package com.server.auditor.ssh.client.settings;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.settings.preferences.AboutPreferences;
import com.server.auditor.ssh.client.settings.preferences.ConnectionPreferences;
import com.server.auditor.ssh.client.settings.terminal.input.ShakePreferences;
import com.server.auditor.ssh.client.settings.terminal.input.VolumeKeyPreferences;
import com.server.auditor.ssh.client.utils.FingerprintGesturesService;

/** The settings list: each category's rows are set up by that category's handler. */
public class MainPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_preferences, rootKey);
        Context context = requireActivity();
        PreferenceCategory connection = findPreference(getString(R.string.settings_key_connection_category));
        PreferenceCategory keys = findPreference(getString(R.string.settings_key_keys_category));
        PreferenceCategory about = findPreference(getString(R.string.settings_key_about_category));
        new ConnectionPreferences(context, connection).initPreferences();
        new ShakePreferences(context, keys).initPreferences();
        new VolumeKeyPreferences(context, keys).initPreferences();
        new AboutPreferences(context, about).initPreferences();
    }

    /** Whether the user has turned on the accessibility service that reads fingerprint gestures. */
    public static boolean isFingerprintGestureServiceEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        ComponentName service = new ComponentName(context, FingerprintGesturesService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String name : splitter) {
            if (service.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }
}
