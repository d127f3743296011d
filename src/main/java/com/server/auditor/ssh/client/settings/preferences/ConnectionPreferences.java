/*
 * Runs the connection settings screen. initPreferences looks up five preferences in the category
 * by resource key, fills in their summaries from shared preferences, and registers this object as
 * their listener. The keep-alive interval and max count are edited through an
 * EditTextPreferenceDialog that is given this object as its change listener, so an entered number
 * comes back through onPreferenceChange. Every change is applied by hand there, and false is
 * returned so the framework does not store newValue itself.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.settings.BasePreferenceHandler;
import com.server.auditor.ssh.client.settings.EditTextPreferenceDialog;

public class ConnectionPreferences extends BasePreferenceHandler implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * The two keep-alive entries are plain preferences opened by click, not by a dialog the
     * framework shows, so their summaries are written only here.
     */
    private Preference keepAliveIntervalPreference;
    private Preference keepAliveMaxCountPreference;
    private CheckBoxPreference detectOsPreference;
    private CheckBoxPreference parseHistoryPreference;
    private ListPreference backgroundTimeoutPreference;


    public ConnectionPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    private void initBackgroundTimeout() {
        backgroundTimeoutPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_background_timeout);
        // The summary is filled from the current list value once at setup. After that,
        // onPreferenceChange keeps it in step with the chosen entry.
        updateSummary(backgroundTimeoutPreference);
        backgroundTimeoutPreference.setOnPreferenceChangeListener(this);
    }

    private void initKeepAliveInterval() {
        keepAliveIntervalPreference = findPreferenceByResId(R.string.settings_key_keep_alive_interval);
        // With nothing stored under "keep_alive_interval", the default "60" goes into the seconds
        // format. For example, a format of "%s seconds" shows "60 seconds".
        keepAliveIntervalPreference.setSummary(String.format(context.getString(R.string.settings_summary_format_seconds),
                preferences.getString("keep_alive_interval",
                        String.valueOf(60))));
        keepAliveIntervalPreference.setOnPreferenceClickListener(this);
    }

    private void initKeepAliveMaxCount() {
        keepAliveMaxCountPreference = findPreferenceByResId(R.string.settings_key_keep_alive_max_count);
        // The raw stored string is shown with no format, falling back to "1" when the key is
        // absent.
        keepAliveMaxCountPreference.setSummary(preferences.getString("keep_alive_max_count",
                String.valueOf(1)));
        keepAliveMaxCountPreference.setOnPreferenceClickListener(this);
    }

    private void initDetectOs() {
        detectOsPreference = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_detect_os);
        detectOsPreference.setOnPreferenceChangeListener(this);
    }

    private void initParseHistory() {
        CheckBoxPreference found = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_parse_history);
        if (found != null) {
            parseHistoryPreference = found;
        }
        parseHistoryPreference.setOnPreferenceClickListener(this);
        // The parse-history row stays in the category only in Pro mode and is taken out otherwise.
        // So its visibility is set again each time initPreferences runs.
        if (TermiusStorage.getInstance().isProModeActive()) {
            category.addPreference(parseHistoryPreference);
        } else {
            category.removePreference(parseHistoryPreference);
        }
    }

    @Override
    public void initPreferences() {
        initKeepAliveInterval();
        initKeepAliveMaxCount();
        initDetectOs();
        initParseHistory();
        initBackgroundTimeout();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Branches compare by reference against the fields filled in during init, so
        // initPreferences must run before any change arrives.
        if (preference == keepAliveIntervalPreference) {
            // applyIntegerValue comes from the base handler. It is passed the lower and upper
            // bound plus the summary format, here 0 to Integer.MAX_VALUE with the seconds format.
            applyIntegerValue(preference, newValue,
                    0, Integer.MAX_VALUE,
                    R.string.settings_summary_format_seconds);

        } else if (preference == keepAliveMaxCountPreference) {
            applyIntegerValue(preference, newValue,
                    1, Integer.MAX_VALUE,
                    R.string.settings_summary_default);

        } else if (preference == detectOsPreference) {
            detectOsPreference.setChecked((Boolean) newValue);
        } else if (preference == backgroundTimeoutPreference) {
            // The string is written to shared preferences first. setValue and getEntry then show
            // the label that matches the chosen value.
            preferences.edit().putString(preference.getKey(), (String) newValue).apply();
            ListPreference lp = (ListPreference) preference;
            lp.setValue((String) newValue);
            preference.setSummary(lp.getEntry());
        }
        // Returning false tells the framework not to store newValue. Each branch above stores or
        // shows the value itself.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == keepAliveIntervalPreference) {
            // The interval dialog accepts 1 to Integer.MAX_VALUE and starts from 60.
            EditTextPreferenceDialog dialog = new EditTextPreferenceDialog(context, preference, R.string.settings_seconds,
                    1, Integer.MAX_VALUE,
                    60);
            dialog.setChangeListener(this);
            dialog.show();

        } else if (preference == keepAliveMaxCountPreference) {
            // The max-count dialog accepts 1 to Integer.MAX_VALUE and starts from 1.
            EditTextPreferenceDialog dialog = new EditTextPreferenceDialog(context, preference, R.string.settings_tries,
                    1, Integer.MAX_VALUE,
                    1);
            dialog.setChangeListener(this);
            dialog.show();
        }
        return false;
    }

}
