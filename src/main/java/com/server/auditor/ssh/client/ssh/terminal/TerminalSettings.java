/*
 * Reads terminal preferences once, at construction, into fields that only have getters. These are
 * the actions bound to fingerprint swipes, volume keys and shaking, each wrapped in an
 * ExtraKeyEvent, plus sleep, bell and style options and a shake sensitivity derived from an
 * integer setting. Later preference changes need a new instance.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.server.auditor.ssh.client.app.AppPreferences;
import app.terminal.ExtraKeyEvent;

public class TerminalSettings {

    private boolean preventSleeping;
    /**
     * These false initializers are always overwritten in the constructor, where the preference
     * defaults are true.
     */
    private boolean bellEnabledSetting = false;
    private boolean bellVibration = false;
    private boolean bellSound = false;
    private double shakeSensitivity;
    private ExtraKeyEvent fingerprintUpAction;
    private ExtraKeyEvent fingerprintDownAction;
    private ExtraKeyEvent fingerprintLeftAction;
    private ExtraKeyEvent fingerprintRightAction;
    private ExtraKeyEvent volumeUpAction;
    private ExtraKeyEvent volumeDownAction;
    private ExtraKeyEvent shakeAction;
    private String terminalStyle;

    public TerminalSettings(AppPreferences config) {

        // Each action defaults to the string "Disabled" when its key is not stored.
        fingerprintUpAction = new ExtraKeyEvent(config.getString(
                "fingerprintUp", "Disabled"));
        fingerprintDownAction = new ExtraKeyEvent(config.getString(
                "fingerprintDown", "Disabled"));
        fingerprintLeftAction = new ExtraKeyEvent(config.getString(
                "fingerprintLeft", "Disabled"));
        fingerprintRightAction = new ExtraKeyEvent(config.getString(
                "fingerprintRight", "Disabled"));
        volumeUpAction = new ExtraKeyEvent(config.getString(
                "volumeUp", "Disabled"));
        volumeDownAction = new ExtraKeyEvent(config.getString(
                "volumeDown", "Disabled"));
        shakeAction = new ExtraKeyEvent(config.getString(
                "shake_action", "Disabled"));
        // Maps the stored value s to (100 - (s - 20) + 1) / 100 * 5.4, so a larger setting gives a
        // smaller result: the default 50 gives 71 / 100 * 5.4 = 3.834, 100 gives 1.134 and 1 gives
        // 6.48.
        double shake = config.getInt("shake_sensitivity", 50);
        // Values below 1 are raised to 1, but there is no upper bound: 121 gives 0 and anything
        // larger gives a negative result.
        if (shake < 1) {
            shake = 1;
        }
        shake = shake - 20;
        shake = 100 - shake;
        shake = (shake + 1) / 100 * 5.4;
        shakeSensitivity = shake;
        preventSleeping = config.getBoolean(
                "preventSleeping", false);
        config.getBoolean("additional_popup_showing_settings",
                true);
        bellEnabledSetting = config.getBoolean(
                "bell_settings", true);
        bellVibration = config.getBoolean(
                "bell_vibration", true);
        bellSound = config.getBoolean(
                "bell_sound", true);
        config.getString("terminal_tabs_settings",
                "show_always");
        // Defaults to "Material Light" when no style is stored.
        terminalStyle = config.getString("terminal_style_setting",
                "Material Light");
    }

    public ExtraKeyEvent getFingerprintDownAction() {
        return fingerprintDownAction;
    }

    public ExtraKeyEvent getFingerprintLeftAction() {
        return fingerprintLeftAction;
    }

    public ExtraKeyEvent getFingerprintRightAction() {
        return fingerprintRightAction;
    }

    public ExtraKeyEvent getFingerprintUpAction() {
        return fingerprintUpAction;
    }

    public ExtraKeyEvent getShakeAction() {
        return shakeAction;
    }

    public double getShakeSensitivity() {
        return shakeSensitivity;
    }

    public String getTerminalStyle() {
        return terminalStyle;
    }

    public ExtraKeyEvent getVolumeDownAction() {
        return volumeDownAction;
    }

    public ExtraKeyEvent getVolumeUpAction() {
        return volumeUpAction;
    }

    public boolean isBellEnabled() {
        return bellEnabledSetting;
    }

    public boolean isPreventSleeping() {
        return preventSleeping;
    }

    /**
     * BellViewModel reads this to decide whether to set its ringtone's audio attributes.
     */
    public boolean isBellSound() {
        return bellSound;
    }

    public boolean isBellVibration() {
        return bellVibration;
    }
}
