/*
 * Builds a dialog with three check boxes for the terminal bell, loaded from preferences where each
 * defaults to on. Box changes are mirrored into three fields. Pressing OK passes those fields to
 * the registered listener; nothing is written back to preferences here. The vibration and sound
 * boxes are disabled while the main box is unchecked.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;

public class BellSettingsDialog {

    private AppPreferences settings;
    private LayoutInflater inflater;
    private BellSettingsListener listener;
    private CheckBox enabledCheckBox;
    private CheckBox vibrationCheckBox;
    private CheckBox soundCheckBox;
    private Context context;
    /**
     * These start false and change only through the check box listeners.
     */
    private boolean bellEnabled = false;
    private boolean vibrationEnabled = false;
    private boolean soundEnabled = false;

    public BellSettingsDialog(Context context) {
        this.context = context;
        this.settings = TermiusStorage.getInstance().getPreferences();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Must run after bindCheckBoxes, since it uses the box fields. Each setChecked that changes a
     * box's state triggers its listener, which copies the loaded value into the matching flag.
     */
    private void loadSettings() {
        boolean enabled = settings.getBoolean("bell_settings", true);
        boolean vibration = settings.getBoolean("bell_vibration", true);
        boolean sound = settings.getBoolean("bell_sound", true);

        enabledCheckBox.setChecked(enabled);
        vibrationCheckBox.setEnabled(enabled);
        soundCheckBox.setEnabled(enabled);
        vibrationCheckBox.setChecked(vibration);
        soundCheckBox.setChecked(sound);
    }

    /**
     * bindCheckBoxes has to come before loadSettings, both for the fields loadSettings uses and
     * for the listeners that must catch the loaded values.
     */
    public AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = inflater.inflate(R.layout.bell_settings_dialog, null);
        setButtons(builder);
        bindCheckBoxes(view);
        loadSettings();
        builder.setView(view)
                .setTitle(context.getString(R.string.bell_title));
        return builder.create();
    }

    private void setButtons(AlertDialog.Builder builder) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The listener is called without a null check, so setListener must be
                        // called before the user can press OK. Cancel reports nothing.
                        BellSettingsDialog.this.listener.onSettingsChanged(bellEnabled, vibrationEnabled, soundEnabled);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;

                }
            }
        };
        builder.setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener);
    }

    private void bindCheckBoxes(View view) {
        enabledCheckBox = (CheckBox) view.findViewById(R.id.checkBoxForEnabled);
        vibrationCheckBox = (CheckBox) view.findViewById(R.id.checkBoxForVibration);
        soundCheckBox = (CheckBox) view.findViewById(R.id.checkBoxForSound);

        // The sub-boxes keep their check marks while disabled. The flags therefore re-read those
        // marks rather than being forced off when the bell is turned off.
        enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bellEnabled = isChecked;
                vibrationCheckBox.setEnabled(isChecked);
                soundCheckBox.setEnabled(isChecked);
                vibrationEnabled = vibrationCheckBox.isChecked();
                soundEnabled = soundCheckBox.isChecked();
            }
        });

        vibrationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vibrationEnabled = isChecked;
            }
        });

        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                soundEnabled = isChecked;
            }
        });
    }

    public void setListener(BellSettingsListener listener) {
        this.listener = listener;
    }

    public interface BellSettingsListener {
        void onSettingsChanged(boolean enabled, boolean vibration, boolean sound);
    }
}
