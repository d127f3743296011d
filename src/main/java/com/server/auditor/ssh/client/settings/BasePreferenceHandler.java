package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.app.TermiusStorage;

/**
 * Sets up the rows of one settings category: finds them by their key resource and reads and
 * writes the app's preferences.
 */
public abstract class BasePreferenceHandler {
    protected final Context context;
    protected final PreferenceCategory category;
    protected final SharedPreferences preferences;

    public BasePreferenceHandler(Context context, PreferenceCategory category) {
        this.context = context;
        this.category = category;
        // Every handler shares the app's one preference store.
        this.preferences = TermiusStorage.getInstance().getPreferences();
    }

    protected abstract void initPreferences();

    /**
     * Unchecked cast: the row declared in XML must be of the type the caller assigns it to, or a
     * ClassCastException is thrown at that assignment. The result is null when no row in this
     * category has the key.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Preference> T findPreferenceByResId(int keyRes) {
        return (T) category.findPreference(context.getString(keyRes));
    }

    /** Shows the chosen entry of a list row as its summary. */
    protected void updateSummary(ListPreference preference) {
        preference.setSummary(preference.getEntry());
    }

    /**
     * Stores a whole number typed for a row when it lies within min and max, and shows it in the
     * row's summary through the given format.
     */
    protected void applyIntegerValue(Preference preference, Object newValue, int min, int max, int summaryFormatRes) {
        // Input that is not a number, or is out of range, returns without storing and leaves the
        // summary as it was. For example, " 42 " with min 1 and max 100 stores "42", while "abc"
        // or 0 changes nothing.
        int value;
        try {
            value = Integer.parseInt(String.valueOf(newValue).trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (value < min || value > max) {
            return;
        }
        // Stored as a string, not an int.
        preferences.edit().putString(preference.getKey(), String.valueOf(value)).apply();
        preference.setSummary(String.format(context.getString(summaryFormatRes), String.valueOf(value)));
    }
}
