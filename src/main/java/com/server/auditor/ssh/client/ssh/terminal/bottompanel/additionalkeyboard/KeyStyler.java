package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

/**
 * Colours and labels of the keys of the additional keyboard and of the shortcut screens. A style
 * is a terminal style name: "Material Light" and "Non Terminal Light" (the app's own light
 * screens) give light keys, any other name dark ones; the name of the terminal style setting
 * itself stands for the style that setting holds.
 */
public final class KeyStyler {

    /**
     * This is both the preference key and a style name that stands for whatever the setting holds.
     */
    private static final String TERMINAL_STYLE_SETTING = "terminal_style_setting";
    private static final String MATERIAL_LIGHT = "Material Light";
    private static final String NON_TERMINAL_LIGHT = "Non Terminal Light";

    private KeyStyler() {
    }

    private static boolean isLight(String style) {
        if (TERMINAL_STYLE_SETTING.equals(style)) {
            // With the setting unset, the style is taken as Material Light, so keys are light.
            style = TermiusStorage.getInstance().getPreferences()
                    .getString(TERMINAL_STYLE_SETTING, MATERIAL_LIGHT);
        }
        // Comparisons are made on the constants, so a null style is allowed and gives dark keys.
        return MATERIAL_LIGHT.equals(style) || NON_TERMINAL_LIGHT.equals(style);
    }

    /** Gives the key the text colour and the background of the style. */
    public static void applyTheme(String style, TextView view) {
        if (isLight(style)) {
            // Colours are resolved through the view's own context.
            view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.additional_keyboard_btn_text_color_light));
            view.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
        } else {
            view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.additional_keyboard_btn_text_color_dark));
            view.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
        }
    }

    /**
     * Styles the key and labels it with the key's name; a chosen key shows selected. An empty name
     * leaves a blank key. The key's place in its row does not change its look.
     */
    public static void bindKey(String style, KeyTextView view, String key, int position, boolean chosen) {
        applyTheme(style, view);
        view.setText(key);
        view.setContentDescription(key);
        // The selector background shows the chosen look through the selected state.
        view.setSelected(chosen);
    }

    /** Text colour for the app theme: theme 0 is the light one. */
    public static void applyTerminalStyle(int themeId, KeyTextView view) {
        // Every theme id other than 0, negative ones included, gets the dark text colour.
        int color = themeId == 0 ? R.color.additional_keyboard_btn_text_color_light
                : R.color.additional_keyboard_btn_text_color_dark;
        view.setTextColor(ContextCompat.getColor(view.getContext(), color));
    }

    /** Shows the drawable in place of the key's text. */
    public static void setKeyIcon(TextView view, int drawableRes) {
        // A single space is the character the image replaces.
        SpannableStringBuilder text = new SpannableStringBuilder(" ");
        // The span covers exactly that one character. EXCLUSIVE_EXCLUSIVE means text typed at
        // either edge does not take on the image.
        text.setSpan(new ImageSpan(view.getContext(), drawableRes), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // SPANNABLE keeps the span attached to the text.
        view.setText(text, TextView.BufferType.SPANNABLE);
    }
}
