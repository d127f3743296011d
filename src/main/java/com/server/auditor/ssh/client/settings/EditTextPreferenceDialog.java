/*
 * Shows a one-field number dialog for a settings row. The field is prefilled with the value stored
 * under the row's key, or the default if nothing is stored. On OK the trimmed text is parsed and
 * passed on only when it lies within the bounds. The listener must be set before OK is pressed. It
 * receives the text, not the parsed int, so the caller stores and formats it.
 */
package com.server.auditor.ssh.client.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.Preference;

import com.server.auditor.ssh.client.app.TermiusStorage;

/**
 * Asks for a whole number for a settings row, prefilled with the stored value or the default. A
 * number within min and max is handed to the change listener; others are dropped.
 */
public class EditTextPreferenceDialog {
    private final Context context;
    private final Preference preference;
    private final int unitRes;
    private final int min;
    private final int max;
    private final int defaultValue;
    private Preference.OnPreferenceChangeListener changeListener;

    public EditTextPreferenceDialog(Context context, Preference preference, int unitRes, int min, int max, int defaultValue) {
        this.context = context;
        this.preference = preference;
        this.unitRes = unitRes;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
    }

    public void setChangeListener(Preference.OnPreferenceChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public AlertDialog show() {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The preference is read as a string, so it must be stored as one; a stored number outside
        // min and max still appears here unchanged.
        input.setText(TermiusStorage.getInstance().getPreferences()
                .getString(preference.getKey(), String.valueOf(defaultValue)));
        return new AlertDialog.Builder(context)
                .setTitle(preference.getTitle())
                .setMessage(unitRes)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    try {
                        int value = Integer.parseInt(text);
                        // Bounds are inclusive: with min 1 and max 60, "60" reaches the listener,
                        // while "61" or "0" is dropped without a message; with no listener set,
                        // nothing happens.
                        if (value >= min && value <= max && changeListener != null) {
                            // The trimmed text goes on as typed, so " 05 " arrives as "05", not as
                            // the parsed 5.
                            changeListener.onPreferenceChange(preference, text);
                        }
                    } catch (NumberFormatException ignored) {
                        // not a number: nothing changes
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
