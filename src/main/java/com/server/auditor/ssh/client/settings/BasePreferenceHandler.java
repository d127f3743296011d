package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.app.TermiusStorage;

/**
 * Sets up the preferences of one category of the settings screen. Subclasses find their
 * preferences by the string resource of the key and read and write the app's preferences.
 */
public abstract class BasePreferenceHandler {
    protected final Context context;
    protected final PreferenceCategory category;
    protected final SharedPreferences preferences;

    public BasePreferenceHandler(Context context, PreferenceCategory category) {
        this.context = context;
        this.category = category;
        this.preferences = TermiusStorage.getInstance().getPreferences();
    }

    protected abstract void initPreferences();

    protected Preference findPreferenceByResId(int keyResId) {
        return category.findPreference(context.getString(keyResId));
    }

    /** Shows the chosen entry as the summary. */
    protected void updateSummary(ListPreference listPreference) {
        listPreference.setSummary(listPreference.getEntry());
    }
}
