/*
 * Sets up the shake-action list. Outside pro mode it removes options mentioning "Terminal Tab" and
 * resets a current value that mentions it to "Disabled", then fills the summary and registers the
 * inherited change handler.
 */
package com.server.auditor.ssh.client.settings.terminal.input;

import android.content.Context;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

public class ShakePreferences extends KeyPreferenceBase {

    public ShakePreferences(final Context context, final PreferenceCategory category) {
        super(context, category);
    }

    private void setupShakeAction() {
        ListPreference listPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_shake_action);

        if (!TermiusStorage.getInstance().isProModeActive()) {
            listPreference.setEntries(filterEntries(listPreference.getEntries()));
            listPreference.setEntryValues(filterEntries(listPreference.getEntryValues()));

            // The reset happens before updateSummary, so the summary shows the reset value.
            if (listPreference.getValue().contains("Terminal Tab")) {
                listPreference.setValue("Disabled");
            }
        }

        updateSummary(listPreference);
        listPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void initPreferences() {
        setupShakeAction();
    }
}
