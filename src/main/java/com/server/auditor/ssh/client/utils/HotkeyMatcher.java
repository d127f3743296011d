/*
 * Decides whether a key event counts as a terminal hotkey under the user's chosen modifier scheme.
 * The scheme is the stored preference string, located by its index in a resource array of allowed
 * values.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.view.KeyEvent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.Arrays;
import java.util.List;

public class HotkeyMatcher {

    public static boolean isTerminalHotkey(KeyEvent event) {
        String termsHotkeys;
        int position;


        Context context = TermiusApplication.getTermiusAppContext();
        String settingsKey = context.getString(R.string.settings_key_hotkeys_settings);
        String defaultValue = context.getString(R.string.settings_hotkeys_default_value);
        termsHotkeys = TermiusStorage.getInstance().getPreferences().getString(settingsKey, defaultValue);

        String[] terminalHotkeys = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value);
        List hotkeyList = Arrays.asList(terminalHotkeys);
        // The index selects the scheme. At 1 only Ctrl is allowed, and at 2 Ctrl and Shift are
        // required. Alt always disqualifies the event. Index 0, or -1 for a stored value not in
        // the array, matches nothing.
        position = hotkeyList.indexOf(termsHotkeys);
        switch (position) {
            case 1:
                if (event.isCtrlPressed() && (!event.isShiftPressed() && !event.isAltPressed())) {
                    return true;
                }
                break;
            case 2:
                if (event.isCtrlPressed() && event.isShiftPressed() && !event.isAltPressed()) {
                    return true;
                }
                break;
        }

        return false;
    }
}
