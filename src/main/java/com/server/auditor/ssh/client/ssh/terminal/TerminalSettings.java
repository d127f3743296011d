package com.server.auditor.ssh.client.ssh.terminal;

import com.server.auditor.ssh.client.app.AppPreferences;
import lib.terminal.core.KeyEvent;

/**
 * Snapshot of the terminal preferences taken when it is built; later preference changes are not
 * seen.
 */
public class TerminalSettings {

    private boolean preventSleeping;
    private boolean bellEnabledSetting = false;
    private boolean bellVibration = false;
    private boolean bellSound = false;
    private double shakeSensitivity;
    private KeyEvent fingerprintUpAction;
    private KeyEvent fingerprintDownAction;
    private KeyEvent fingerprintLeftAction;
    private KeyEvent fingerprintRightAction;
    private KeyEvent volumeUpAction;
    private KeyEvent volumeDownAction;
    private KeyEvent shakeAction;
    private String terminalStyle;

    public TerminalSettings(AppPreferences config) {

        fingerprintUpAction = new KeyEvent(config.getString(
                "fingerprintUp", "Disabled"));
        fingerprintDownAction = new KeyEvent(config.getString(
                "fingerprintDown", "Disabled"));
        fingerprintLeftAction = new KeyEvent(config.getString(
                "fingerprintLeft", "Disabled"));
        fingerprintRightAction = new KeyEvent(config.getString(
                "fingerprintRight", "Disabled"));
        volumeUpAction = new KeyEvent(config.getString(
                "volumeUp", "Disabled"));
        volumeDownAction = new KeyEvent(config.getString(
                "volumeDown", "Disabled"));
        shakeAction = new KeyEvent(config.getString(
                "shake_action", "Disabled"));
        // Turns the stored setting into a threshold where a larger setting gives a smaller value.
        // The default of 50 gives (100-30+1)/100*5.4 = 3.834, and the minimum of 1 gives
        // 120/100*5.4 = 6.48.
        double shake = config.getInt("shake_sensitivity", 50);
        if (shake < 1) {
            shake = 1;
        }
        shake = shake - 20;
        shake = 100 - shake;
        shake = (shake + 1) / 100 * 5.4;
        shakeSensitivity = shake;
        preventSleeping = config.getBoolean(
                "preventSleeping", false);
        // The results of this read and the tabs read below are discarded.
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
        terminalStyle = config.getString("terminal_style_setting",
                "Material Light");
    }

    public KeyEvent getFingerprintDownAction() {
        return fingerprintDownAction;
    }

    public KeyEvent getFingerprintLeftAction() {
        return fingerprintLeftAction;
    }

    public KeyEvent getFingerprintRightAction() {
        return fingerprintRightAction;
    }

    public KeyEvent getFingerprintUpAction() {
        return fingerprintUpAction;
    }

    public KeyEvent getShakeAction() {
        return shakeAction;
    }

    public double getShakeSensitivity() {
        return shakeSensitivity;
    }

    public String getTerminalStyle() {
        return terminalStyle;
    }

    public KeyEvent getVolumeDownAction() {
        return volumeDownAction;
    }

    public KeyEvent getVolumeUpAction() {
        return volumeUpAction;
    }

    public boolean isBellEnabled() {
        return bellEnabledSetting;
    }

    public boolean isPreventSleeping() {
        return preventSleeping;
    }

    public boolean isBellSound() {
        return bellSound;
    }

    public boolean isBellVibration() {
        return bellVibration;
    }
}
