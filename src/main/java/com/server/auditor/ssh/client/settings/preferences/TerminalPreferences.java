/*
 * Builds the terminal section of the settings screen. initPreferences looks up each preference in
 * the category, fills its summary from stored values and registers this object as the change or
 * click listener. Clicks open the font fragment, the bell dialog, the back-buffer number dialog or
 * the shortcuts fragment. Changes arrive in onPreferenceChange, which writes the new value to
 * shared preferences itself and returns false so the framework stores nothing. Several summaries
 * turn a stored value into a label through two parallel resource arrays, one of values and one of
 * display strings, and a font save is also handed to the sync service helper.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.shortcuts.ShortcutsFragment;
import com.server.auditor.ssh.client.fonts.TerminalAppearanceFragment;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.settings.BasePreferenceHandler;
import com.server.auditor.ssh.client.settings.EditTextPreferenceDialog;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;
import com.server.auditor.ssh.client.utils.dialogs.BellSettingsDialog;

import app.settings.AttributeFactory;

import java.util.Arrays;

public class TerminalPreferences extends BasePreferenceHandler
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * These fields are filled by initPreferences and compared by identity in both listener methods
     * to tell which control fired, so they stay null until initPreferences has run.
     */
    private ListPreference emulationPreference;
    private ListPreference hotkeysPreference;

    private Preference backBufferPreference;
    private Preference shortcutsPreference;
    private CheckBoxPreference autocompletePreference;
    private PreferenceScreen bellScreen;
    private PreferenceScreen fontScreen;
    private CheckBoxPreference pinchToZoomPreference;
    private ListPreference cursorSpeedPreference;
    private CheckBoxPreference preventSleepPreference;

    /**
     * Hosts the font and shortcuts fragments, which replace R.id.content_frame and are pushed on
     * the back stack.
     */
    private final FragmentManager fragmentManager;

    public TerminalPreferences(final Context context,
                               final FragmentManager fragmentManager,
                               PreferenceCategory preferenceCategory) {
        super(context, preferenceCategory);
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void initPreferences() {
        // Each setup step casts the looked-up preference to the type the layout must declare for
        // that key, so a key bound to a different preference type fails with a ClassCastException
        // here.
        setupFont();
        setupEmulation();
        setupHotkeys();
        setupShortcuts();
        setupBackBuffer();
        setupBell();
        setupPinchToZoom();
        setupAutocomplete();
        setupCursorSpeed();
        setupPreventSleep();
    }

    private void setupBackBuffer() {
        backBufferPreference = findPreferenceByResId(R.string.settings_key_back_buffer_size);
        // The stored line count is read as a string, with "1000" as the default, and is not
        // parsed. For example, a stored "5000" is simply passed into the lines format string.
        backBufferPreference.setSummary(String.format(
                context.getString(R.string.settings_summary_format_lines),
                preferences.getString("sizeBackBuffer", "1000")));
        // Clicking opens a number dialog rather than a built-in editor, and its result comes back
        // through onPreferenceChange.
        backBufferPreference.setOnPreferenceClickListener(this);
    }

    private void setupBell() {
        // All three flags default to true, so with nothing stored the summary reads vibration and
        // sound.
        final boolean bellEnable = preferences.getBoolean("bell_settings", true);
        final boolean vibrateEnable = preferences.getBoolean("bell_vibration", true);
        final boolean soundEnable = preferences.getBoolean("bell_sound", true);

        bellScreen = (PreferenceScreen) findPreferenceByResId(R.string.settings_key_bell_settings);
        // Disabled takes precedence over the other two flags; otherwise the summary is both,
        // vibration only, sound only or none. For example, bell on, vibration on and sound off
        // gives settings_bell_vibration. The same chain is repeated in showBellDialog and must
        // stay in step with it.
        bellScreen.setSummary(!bellEnable ? R.string.settings_bell_disabled :
                vibrateEnable & soundEnable ? R.string.settings_bell_vibration_and_sound
                        : vibrateEnable ? R.string.settings_bell_vibration
                        : soundEnable ?
                        R.string.settings_bell_sound : R.string.settings_bell_none);
        bellScreen.setOnPreferenceClickListener(this);
    }

    private void setupCursorSpeed() {
        cursorSpeedPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_cursor_speed);
        // The stored value is matched against the key array by string equality, and the label at
        // the same index of cursor_speed becomes the summary, so cursor_speed must be at least as
        // long as the key array and in the same order.
        String key = cursorSpeedPreference.getKey();
        String defaultValue = "125";
        String value = preferences.getString(key, defaultValue);
        String[] cursorSpeedArray = context.getResources().getStringArray(R.array.cursor_speed);
        String[] cursorSpeedKeysArray = context.getResources().getStringArray(R.array.additional_arrow_keys_cursor_speed_time_array);

        // Falls back to the third speed entry when the stored value is unknown
        String summary = cursorSpeedArray[2];
        // For example, if the second key equals the stored value, the summary is the second label;
        // a value matching no key keeps the fallback label.
        for (int i = 0; i < cursorSpeedKeysArray.length; i++) {
            if (cursorSpeedKeysArray[i].equals(value)) {
                summary = cursorSpeedArray[i];
                break;
            }
        }

        cursorSpeedPreference.setSummary(summary);
        cursorSpeedPreference.setOnPreferenceChangeListener(this);
    }

    private void setupEmulation() {
        emulationPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_emulation_type);

        String key = context.getString(R.string.settings_key_emulation_type);
        String defaultValue = "xterm-256color";
        String value = preferences.getString(key, defaultValue);

        // Unlike the other lists, the summary shows the raw stored value, which is
        // "xterm-256color" when nothing has been saved.
        emulationPreference.setSummary(value);
        emulationPreference.setOnPreferenceChangeListener(this);
    }

    private void setupAutocomplete() {
        autocompletePreference = (CheckBoxPreference)
                findPreferenceByResId(R.string.settings_key_enable_ac_for_new_connection);

        // The listener is set before the pro check, so in free mode a tap still reaches
        // onPreferenceChange, which opens onboarding instead of saving.
        autocompletePreference.setOnPreferenceChangeListener(this);

        // Without pro mode the title and summary are grayed, the first 18 characters of the
        // upgrade text are underlined and the box is forced unchecked. The stored
        // autocompleteEnable flag is neither read nor changed in this case.
        if (!TermiusStorage.getInstance().isProModeActive()) {
            final SpannableString title = new SpannableString(
                    context.getString(R.string.enable_autocomplete_on_each_connect_title));
            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, title.length(), 0);
            autocompletePreference.setTitle(title);

            final SpannableString summary = new SpannableString(
                    context.getString(R.string.settings_upgrade_to_pro));
            summary.setSpan(new UnderlineSpan(), 0, 18, 0);
            summary.setSpan(new StyleSpan(Typeface.ITALIC), 0, summary.length(), 0);
            summary.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, summary.length(), 0);
            autocompletePreference.setSummary(summary);
            autocompletePreference.setChecked(false);
        } else {
            // The flag defaults to true, so in pro mode with nothing stored the box shows checked.
            final boolean isAutocompleteEnabled = preferences.getBoolean("autocompleteEnable", true);
            autocompletePreference.setChecked(isAutocompleteEnabled);
        }
    }

    private void setupFont() {
        // The summary is theme/size/font label. For example, a theme "Dark", size "8" and the
        // default font path give "Dark/8/" followed by that path's label from FontArray.
        final String theme = preferences.getString("color_scheme_settings", AttributeFactory.getDefaultColorScheme());
        final String fontSize = preferences.getString("fontSize", "8");
        final String fontName =
                lookupFontName(preferences.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf"));

        fontScreen = (PreferenceScreen) findPreferenceByResId(R.string.settings_key_font_settings);
        fontScreen.setSummary(String.format("%s/%s/%s", theme, fontSize, fontName));
        fontScreen.setOnPreferenceClickListener(this);
    }

    private void setupHotkeys() {
        hotkeysPreference = (ListPreference) findPreferenceByResId(R.string.settings_key_hotkeys_settings);

        String key = context.getString(R.string.settings_key_hotkeys_settings);
        String defaultValue = context.getString(R.string.settings_hotkeys_default_value);
        String value = preferences.getString(key, defaultValue);

        String[] hotkeysValues = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value);
        String[] hotkeysArray = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_array);

        // The stored value's index in terminal_hotkeys_setting_value selects the label at the same
        // index in terminal_hotkeys_setting_array.
        int index = Arrays.asList(hotkeysValues).indexOf(value);
        hotkeysPreference.setSummary(hotkeysArray[index]);
        hotkeysPreference.setOnPreferenceChangeListener(this);
    }

    private void setupPinchToZoom() {
        pinchToZoomPreference = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_pinch_to_zoom);
        // The change handler only calls setChecked, which in androidx also persists the boolean
        // when the preference is persistent, so no explicit write is made for this box or for
        // prevent-sleep.
        pinchToZoomPreference.setOnPreferenceChangeListener(this);
    }

    private void setupPreventSleep() {
        preventSleepPreference = (CheckBoxPreference) findPreferenceByResId(R.string.settings_key_prevent_sleep);
        preventSleepPreference.setOnPreferenceChangeListener(this);
    }

    private void syncSettings() {
        // Builds a settings snapshot from the context and passes it to the sync service helper. In
        // this handler it is called only after a font save.
        SASettings settings = new SASettings(context);
        AdapterRegistry.getInstance().getSyncServiceHelper().putSettings(settings);
    }

    private void setupShortcuts() {
        // This preference is looked up by the shortcuts title string, which serves as its key.
        shortcutsPreference = findPreferenceByResId(R.string.shortcuts_title);
        shortcutsPreference.setOnPreferenceClickListener(this);
    }

    private void showBellDialog(final Preference preference) {
        BellSettingsDialog.BellSettingsListener listener = new BellSettingsDialog.BellSettingsListener() {
            @Override
            public void onSettingsChanged(final boolean enableBell,
                                          final boolean vibrateEnable,
                                          final boolean soundEnable) {
                // All three flags are written in one apply to the shared storage's preferences
                // before the summary is rebuilt.
                TermiusStorage.getInstance().getPreferences().edit()
                        .putBoolean("bell_settings", enableBell)
                        .putBoolean("bell_vibration",vibrateEnable)
                        .putBoolean("bell_sound",soundEnable)
                        .apply();

                if (enableBell) {
                    // This uses the same precedence as setupBell once the bell is enabled.
                    preference.setSummary(vibrateEnable & soundEnable ? R.string.settings_bell_vibration_and_sound
                            : vibrateEnable ? R.string.settings_bell_vibration
                            : soundEnable ? R.string.settings_bell_sound : R.string.settings_bell_none);
                } else {
                    preference.setSummary(R.string.settings_bell_disabled);
                }
            }
        };

        BellSettingsDialog bellSettingsDialog = new BellSettingsDialog(context);
        bellSettingsDialog.setListener(listener);
        bellSettingsDialog.createDialog().show();
    }

    /**
     * When fontSize is null the stored size is kept, and an empty theme name keeps the stored
     * theme. The theme is written under this preference's own key, which the summary logic reads
     * back as "color_scheme_settings". A null fontChoice keeps the stored font.
     */
    private void showFontDialog(final Preference preference) {
        // Runs when the appearance fragment saves. Any argument may be missing, in which case the
        // stored value is used, so theme, size and font are always written together.
        final TerminalAppearanceFragment.SettingsSaveListener listener = new TerminalAppearanceFragment.SettingsSaveListener() {
            @Override
            public void onSettingsSaved(final Integer fontSize,
                                        final String themeName,
                                        final TerminalAppearanceFragment.FontChoice fontChoice) {
                String newFontSize = preference.getSharedPreferences().getString("fontSize", "8");
                // For example, fontSize 12 gives "12", while null keeps the stored size or "8".
                if (fontSize != null) {
                    newFontSize = Integer.toString(fontSize);
                }
                final String newTheme =
                        !TextUtils.isEmpty(themeName) ? themeName : TerminalPreferences.this.preferences.getString("color_scheme_settings", AttributeFactory.getDefaultColorScheme());
                final String fontPath = fontChoice != null ? fontChoice.path : preferences.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf");

                // The preferences are written before the summary is rebuilt and before
                // syncSettings sends its snapshot.
                TermiusStorage.getInstance().getPreferences().edit()
                        .putString(preference.getKey(), newTheme)
                        .putString("fontSize", newFontSize)
                        .putString("fontTerminal", fontPath)
                        .apply();
                preference.setSummary(String.format("%s/%s/%s", newTheme, newFontSize, lookupFontName(fontPath)));
                syncSettings();
            }
        };

        TerminalAppearanceFragment fragment = TerminalAppearanceFragment.newInstance(true);
        // The listener is attached before the transaction commits, so the fragment has it from its
        // first save.
        fragment.setSaveListener(listener);

        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        // Adding to the back stack lets Back return to the settings list.
        ft.addToBackStack(null);
        ft.commit();
    }

    private String lookupFontName(String fontValue) {
        // Finds the font path's index in FontValues and returns the label at the same index in
        // FontArray, so the two arrays must stay parallel.
        return (String) Arrays.asList(context.getResources().getStringArray(R.array.FontArray))
                .get(Arrays.asList(context.getResources()
                        .getStringArray(R.array.FontValues)).indexOf(fontValue));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Each branch compares by identity with the fields set in initPreferences; an unmatched
        // preference falls through untouched to return false.
        if (preference == emulationPreference) {
            // The value is written directly and setValue updates the list's selection, because
            // returning false stops the framework from storing it.
            preferences.edit().putString(preference.getKey(), (String) o).apply();
            ((ListPreference) preference).setValue((String) o);
            emulationPreference.setSummary((String) o);
        }
        else if (preference == hotkeysPreference) {
            preferences.edit().putString(preference.getKey(), (String) o).apply();
            ((ListPreference) preference).setValue((String) o);
            String[] hotkeysArray = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_array);
            String[] hotkeysValues = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value);
            // indexOf(o) compares the raw new value by equals, using the same parallel arrays as
            // setupHotkeys.
            hotkeysPreference.setSummary(hotkeysArray[Arrays.asList(hotkeysValues).indexOf(o)]);
        }
        else if (preference == backBufferPreference) {
            // The bounds 50 to 10000 match those given to the dialog in onPreferenceClick. How
            // out-of-range input is handled is decided in applyIntegerValue.
            applyIntegerValue(backBufferPreference, o, 50, 10000, R.string.settings_summary_format_lines);
        }
        else if (preference == pinchToZoomPreference) {
            pinchToZoomPreference.setChecked((Boolean) o);
        }
        else if (preference == cursorSpeedPreference) {
            // The new value is written first and then read back, so value equals o. The label
            // lookup then repeats setupCursorSpeed, including its third-entry fallback.
            preferences.edit().putString(preference.getKey(), (String) o).apply();

            final String key = cursorSpeedPreference.getKey();
            final String defaultValue = "125";
            final String value = preferences.getString(key, defaultValue);

            final String[] cursorSpeedArray = context.getResources().getStringArray(R.array.cursor_speed);
            final String[] cursorSpeedKeysArray = context.getResources().getStringArray(R.array.additional_arrow_keys_cursor_speed_time_array);

            String summary = cursorSpeedArray[2];
            for (int i = 0; i < cursorSpeedKeysArray.length; i++) {
                if (cursorSpeedKeysArray[i].equals(value)) {
                    summary = cursorSpeedArray[i];
                    break;
                }
            }
            ((ListPreference) preference).setValue((String) o);
            cursorSpeedPreference.setSummary(summary);
            return false;
        }
        else if (preference == preventSleepPreference) {
            preventSleepPreference.setChecked((Boolean) o);
        }
        else if (preference == autocompletePreference) {
            // Only in pro mode is the choice tracked in analytics and saved under
            // autocompleteEnable. Otherwise the box is left as it is and onboarding starts, which
            // requires the context to be an AppCompatActivity.
            if (TermiusStorage.getInstance().isProModeActive()) {
                final Boolean isAutocompleteEnabled = (Boolean) o;

                if (isAutocompleteEnabled) {
                    AvoAnalytics.trackAutocompleteSettingChanged(
                            AvoAnalytics.AutocompleteEnabledFlag.YES,
                            AvoAnalytics.AutocompleteState.ENABLED
                    );
                } else {
                    AvoAnalytics.trackAutocompleteSettingChanged(
                            AvoAnalytics.AutocompleteEnabledFlag.NO,
                            AvoAnalytics.AutocompleteState.DISABLED
                    );
                }

                autocompletePreference.setChecked(isAutocompleteEnabled);
                preferences.edit().putBoolean("autocompleteEnable", isAutocompleteEnabled).apply();
            } else {
                OnboardingActivity.start(
                        (AppCompatActivity) context,
                        111
                );
            }
        }

        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == fontScreen) {
            showFontDialog(preference);
        }
        else if (preference == backBufferPreference) {
            // The dialog gets the same 50 to 10000 range and a default of 1000 lines, and it
            // reports back through this object's onPreferenceChange.
            EditTextPreferenceDialog backBufferDialog = new EditTextPreferenceDialog(context, preference,
                    R.string.settings_lines, 50, 10000, 1000);
            backBufferDialog.setChangeListener(this);
            backBufferDialog.show();
        }
        else if (preference == bellScreen) {
            showBellDialog(preference);
        }
        else if (preference == shortcutsPreference) {
            // Shortcuts open as a full fragment in content_frame and are pushed on the back stack,
            // like the font screen.
            final ShortcutsFragment shortcutsFragment = new ShortcutsFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, shortcutsFragment);
            ft.addToBackStack(null);
            ft.commit();
        }

        return false;
    }
}
