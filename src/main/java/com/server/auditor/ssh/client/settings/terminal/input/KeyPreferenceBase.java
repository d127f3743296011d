/*
 * Shared base for the input-key settings handlers. It provides a change listener that stores a
 * list choice and shows its label, and a filter that removes options mentioning "Terminal Tab".
 */
package com.server.auditor.ssh.client.settings.terminal.input;

import android.content.Context;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.settings.BasePreferenceHandler;

import java.util.ArrayList;
import java.util.List;

abstract class KeyPreferenceBase extends BasePreferenceHandler implements Preference.OnPreferenceChangeListener {

    KeyPreferenceBase(final Context context, final PreferenceCategory category) {
        super(context, category);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object o) {
        // Writes and sets the value itself and returns false so the framework does not store it a
        // second time. Only ListPreference instances may be registered, because of the cast.
        preferences.edit().putString(preference.getKey(), (String) o).apply();
        ListPreference listPreference = (ListPreference) preference;
        listPreference.setValue((String) o);
        preference.setSummary(listPreference.getEntry());

        return false;
    }

    // Drops every entry that mentions "Terminal Tab"
    protected String[] filterEntries(final CharSequence[] charSequences) {
        // Keeps the original order. Entries and entry values are filtered separately, so they stay
        // aligned only when each label and its value both contain the text or both lack it.
        List<String> stringArrayList = new ArrayList<>();
        for (CharSequence charSequence: charSequences) {
            if (!charSequence.toString().contains("Terminal Tab")) {
                stringArrayList.add(charSequence.toString());
            }
        }

        return stringArrayList.toArray(new String[stringArrayList.size()]);
    }
}
