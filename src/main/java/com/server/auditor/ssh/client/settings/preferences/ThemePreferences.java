/*
 * Keeps the theme list entry, the shared preferences, the storage singleton and the visible
 * summary in step when the user picks a theme.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.content.Context;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.settings.BasePreferenceHandler;

public class ThemePreferences extends BasePreferenceHandler implements Preference.OnPreferenceChangeListener{

    private ListPreference themePreference;

    public ThemePreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    private void setupThemePreference(){
        themePreference = (ListPreference) findPreferenceByResId(R.string.settings_key_theme);
        // The summary shows the stored theme name, falling back to "Light" when nothing has been
        // saved yet.
        themePreference.setSummary(preferences.getString(context.getString(R.string.settings_key_theme), "Light"));
        themePreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void initPreferences() {
        setupThemePreference();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == themePreference){
            // Because false is returned below, the framework stores nothing, so the value is
            // written to preferences and set on the list by hand.
            preferences.edit().putString(preference.getKey(), (String) newValue).apply();
            ((ListPreference) preference).setValue((String) newValue);
            TermiusStorage.getInstance().setTheme((String) newValue);
            themePreference.setSummary((String) newValue);
            // The drawer activity has to be recreated to apply the new theme
            if ("com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity".equals(context.getClass().getName())) {
                // The static theme-changed flag is set before recreate; in any other hosting
                // context the new value is stored but nothing is recreated.
                TermiusStorage.setThemeChanged(true);
                ((SshNavigationDrawerActivity)context).recreate();
            }
        }
        return false;
    }
}
