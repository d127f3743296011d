/*
 * Builds the appearance screen in code, all inside a scroll view: optional size buttons, an
 * optional font radio group, a colour scheme radio group and a save button. The setters must be
 * called before onCreateView reads the fields. Save hands the current selectedFontSize,
 * selectedColorScheme and fontChoice to the listener, then pops the back stack. A value the user
 * never touches is still null when saved.
 */
package com.server.auditor.ssh.client.fonts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;


import app.settings.AttributeFactory;

/**
 * The terminal's look: font size, colour scheme and, from the settings, the font. Unchanged size
 * and scheme are handed back as null, which keeps the value the connection inherits (shown from
 * the saved scheme and default size).
 */
public class TerminalAppearanceFragment extends Fragment {

    private SettingsSaveListener saveListener;
    private String selectedColorScheme;
    private Integer selectedFontSize;
    private String savedColorScheme;
    /**
     * Only shown when no size has been chosen; it is never handed back.
     */
    private Integer defaultFontSize;
    private boolean hideFontSizeControls;
    /**
     * Null until a font button is checked. No font starts checked, so save hands null unless the
     * user picks one.
     */
    private FontChoice fontChoice;

    public static TerminalAppearanceFragment newInstance(boolean showFontChoice) {
        TerminalAppearanceFragment fragment = new TerminalAppearanceFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_font_choice", showFontChoice);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setSaveListener(SettingsSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    public void setSelectedColorScheme(String selectedColorScheme) {
        this.selectedColorScheme = selectedColorScheme;
    }

    public void setSelectedFontSize(Integer selectedFontSize) {
        this.selectedFontSize = selectedFontSize;
    }

    public void setSavedColorScheme(String savedColorScheme) {
        this.savedColorScheme = savedColorScheme;
    }

    public void setHideFontSizeControls(boolean hideFontSizeControls) {
        this.hideFontSizeControls = hideFontSizeControls;
    }

    public void setDefaultFontSize(Integer defaultFontSize) {
        this.defaultFontSize = defaultFontSize;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        if (!hideFontSizeControls) {
            TextView sizeView = new TextView(context);
            Button smaller = new Button(context);
            smaller.setText(R.string.appearance_smaller);
            smaller.setOnClickListener(v -> changeFontSize(sizeView, -1));
            Button larger = new Button(context);
            larger.setText(R.string.appearance_larger);
            larger.setOnClickListener(v -> changeFontSize(sizeView, 1));
            // A step of 0 only shows the current size and leaves selectedFontSize null, so opening
            // the screen does not count as a change.
            changeFontSize(sizeView, 0);
            content.addView(sizeView);
            content.addView(smaller);
            content.addView(larger);
        }

        if (getArguments() != null && getArguments().getBoolean("show_font_choice")) {
            RadioGroup fonts = new RadioGroup(context);
            for (String path : getResources().getStringArray(R.array.FontValues)) {
                // The shown name is the file name without its folder or .ttf, so a path
                // fonts/Mono.ttf shows as Mono; the full path is kept in the choice.
                FontChoice choice = new FontChoice(path.substring(path.lastIndexOf('/') + 1).replace(".ttf", ""), path);
                addChoice(fonts, choice.name, false, () -> fontChoice = choice);
            }
            content.addView(fonts);
        }

        RadioGroup schemes = new RadioGroup(context);
        // The scheme picked in the editor is checked if there is one, otherwise the saved scheme.
        // selectedColorScheme itself changes only when a button gets checked.
        String shownScheme = selectedColorScheme != null ? selectedColorScheme : savedColorScheme;
        for (String scheme : AttributeFactory.COLOR_SCHEMES) {
            addChoice(schemes, scheme, scheme.equals(shownScheme), () -> selectedColorScheme = scheme);
        }
        content.addView(schemes);

        Button save = new Button(context);
        save.setText(R.string.save);
        save.setOnClickListener(v -> {
            if (saveListener != null) {
                saveListener.onSettingsSaved(selectedFontSize, selectedColorScheme, fontChoice);
            }
            // The screen removes itself after save whether or not a listener was set.
            getParentFragmentManager().popBackStack();
        });
        content.addView(save);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);
        return scrollView;
    }

    private void addChoice(RadioGroup group, String title, boolean checked, Runnable onChecked) {
        RadioButton button = new RadioButton(group.getContext());
        button.setText(title);
        group.addView(button);
        // setChecked runs before the listener is attached, so the initial check does not overwrite
        // the selected value.
        button.setChecked(checked);
        button.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked) {
                onChecked.run();
            }
        });
    }

    private void changeFontSize(TextView sizeView, int step) {
        // The size falls back from the chosen size to the default, then to 8. For example, with no
        // choice and a default of 12, one tap on larger stores 13. Math.max keeps the size from
        // going below 1, so tapping smaller at 1 stays at 1.
        int size = selectedFontSize != null ? selectedFontSize : defaultFontSize != null ? defaultFontSize : 8;
        if (step != 0) {
            selectedFontSize = Math.max(1, size + step);
            size = selectedFontSize;
        }
        sizeView.setText(getString(R.string.appearance_font_size, size));
    }

    /**
     * A terminal font: its name and its asset path.
     */
    public static class FontChoice {
        public final String name;
        public final String path;

        public FontChoice(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    public interface SettingsSaveListener {
        void onSettingsSaved(Integer fontSize, String colorName, FontChoice selectedFont);
    }
}
