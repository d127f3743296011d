/*
 * Sets up the volume-up and volume-down lists in the same way as the shake action. Without pro
 * mode both lose their "Terminal Tab" options and any such current value becomes "Disabled"; later
 * changes are stored by the inherited handler.
 */
package com.server.auditor.ssh.client.settings.terminal.input;

import android.content.Context;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

public class VolumeKeyPreferences extends KeyPreferenceBase {

    public VolumeKeyPreferences(final Context context, final PreferenceCategory category) {
        super(context, category);
    }

    private void setupVolumeKeys() {
        ListPreference volumeUpPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_volume_up);
        ListPreference volumeDownPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_volume_down);

        if (!TermiusStorage.getInstance().isProModeActive()) {
            volumeUpPreference.setEntries(filterEntries(volumeUpPreference.getEntries()));
            volumeUpPreference.setEntryValues(filterEntries(volumeUpPreference.getEntryValues()));

            volumeDownPreference.setEntries(filterEntries(volumeDownPreference.getEntries()));
            volumeDownPreference.setEntryValues(filterEntries(volumeDownPreference.getEntryValues()));

            // Each key is checked separately, so one may be reset while the other keeps its value.
            if (volumeUpPreference.getValue().contains("Terminal Tab")) {
                volumeUpPreference.setValue("Disabled");
            }
            if (volumeDownPreference.getValue().contains("Terminal Tab")) {
                volumeDownPreference.setValue("Disabled");
            }
        }

        updateSummary(volumeUpPreference);
        updateSummary(volumeDownPreference);

        // The listeners are attached after filtering and reset, so those setValue calls do not
        // pass through the change handler.
        volumeUpPreference.setOnPreferenceChangeListener(this);
        volumeDownPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void initPreferences() {
        setupVolumeKeys();
    }
}
