/*
 * Handles two notification checkboxes: one toggles the session manager's foreground state, the
 * other is an expanded-notification option tied to it. Both entries use this object as change
 * listener, which applies each new checked state itself.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.settings.BasePreferenceHandler;

public class NotificationPreferences extends BasePreferenceHandler implements Preference.OnPreferenceChangeListener{

    private CheckBoxPreference notificationPreference;
    private CheckBoxPreference expandedNotificationPreference;

    public NotificationPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    private void setupExpandedNotificationPreference(){
        expandedNotificationPreference = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_expanded_notification);
        expandedNotificationPreference.setOnPreferenceChangeListener(this);
    }

    private void setupNotificationPreference(){
        notificationPreference = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_notification);
        notificationPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void initPreferences() {
        setupNotificationPreference();
        setupExpandedNotificationPreference();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        CheckBoxPreference checkboxPref = (CheckBoxPreference) preference;
        // onPreferenceChange returns false below, which tells the framework not to store newValue,
        // so the checked state is applied here by hand.
        checkboxPref.setChecked((Boolean)newValue);

        if (preference == notificationPreference) {
            // The expanded notification option only applies while the notification is shown
            expandedNotificationPreference.setChecked(false);
            // Example: unchecking notifications clears and disables the expanded option; checking
            // again enables it but leaves it cleared.
            expandedNotificationPreference.setEnabled((Boolean)newValue);
            if((Boolean)newValue) {
                // The checkbox value maps directly to starting or stopping foreground mode on the
                // session manager singleton.
                SessionManager.getInstance().startForeground();
            } else {
                SessionManager.getInstance().stopForeground();
            }
        }

        return false;
    }
}
