/*
 * Static helpers that show, hide or toggle the soft keyboard through InputMethodManager, and that
 * detect a usable hardware keyboard.
 */
package com.server.auditor.ssh.client.session2;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    /**
     * Toggles only when the session is connected or there is no hardware keyboard; with a hardware
     * keyboard and no connection nothing happens. A null view also skips the toggle.
     */
    public static void toggleKeyboard(Context context, View view, boolean connected, boolean hasHardKeyboard) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            if (connected || !hasHardKeyboard) {
                imm.toggleSoftInput(0, 0);
            }
        }
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Shows the keyboard with SHOW_FORCED, so it does not close on its own when focus
            // moves.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True only for a QWERTY keyboard that is currently not hidden, for example one that is
     * attached but not slid out does not count.
     */
    public static boolean hasHardKeyboard(Context context) {
        return context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY
                && context.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }
}
