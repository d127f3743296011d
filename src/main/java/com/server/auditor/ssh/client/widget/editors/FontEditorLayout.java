/*
 * Shows a connection's terminal color scheme on a button and opens an appearance screen to change
 * it. Tapping the row or the button pushes a TerminalAppearanceFragment onto the back stack. When
 * that fragment saves, the chosen size and scheme are written back into the shared
 * ConnectionProperties, and the label is redrawn through setFontSizeAndColor. Fallback scheme and
 * size come first from the group's merged values, then from app preferences. setConfig and
 * setFragmentManagerAndGroup must run before a tap or a label refresh, since both paths read these
 * fields.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fonts.TerminalAppearanceFragment;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

import app.settings.AttributeFactory;

public class FontEditorLayout extends ConstraintLayout {

    private Context context;
    private ConnectionProperties connectionProperties;
    private ConstraintLayout layout;
    private LinearLayout inheritedColorSchemeLayout;
    private AppCompatTextView inheritedColorSchemeTitle;
    private Button fontSettingsButton;
    private FragmentManager fragmentManager;
    private AppPreferences appPreferences;
    private GroupDBModel group;

    /**
     * One instance serves both the whole layout and the button, so a tap on either opens the same
     * screen.
     */
    private class SettingsClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            showFontSettingsDialog();
        }
    }

    /**
     * Hands the fragment the connection's own scheme and size as the current selection, the
     * inherited or preference values as the saved defaults, and asks it to hide its font size
     * controls.
     */
    private void showFontSettingsDialog() {
        TerminalAppearanceFragment.SettingsSaveListener saveListener = new TerminalAppearanceFragment.SettingsSaveListener() {
            @Override
            public void onSettingsSaved(Integer fontSize, String colorName, TerminalAppearanceFragment.FontChoice selectedFont) {
                // Writes straight into the caller's config object. Passing false then makes
                // setFontSizeAndColor hide the inherited scheme row.
                connectionProperties.setFontSize(fontSize);
                connectionProperties.setColorScheme(colorName);

                setFontSizeAndColor(colorName, false, null);
            }
        };

        TerminalAppearanceFragment terminalAppearanceFragment = new TerminalAppearanceFragment();
        terminalAppearanceFragment.setSaveListener(saveListener);
        terminalAppearanceFragment.setSelectedColorScheme(connectionProperties.getColorScheme());
        terminalAppearanceFragment.setSelectedFontSize(connectionProperties.getFontSize());
        terminalAppearanceFragment.setSavedColorScheme(getCurrentDefaultColorScheme());
        terminalAppearanceFragment.setHideFontSizeControls(true);
        terminalAppearanceFragment.setDefaultFontSize(getCurrentDefaultFontSize());

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, terminalAppearanceFragment);
        // The back stack entry lets Back return to this editor.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Prefers the scheme merged from the group. A null group or an empty merged value falls back
     * to the color_scheme_settings preference, whose own default comes from AttributeFactory.
     */
    private String getCurrentDefaultColorScheme() {
        String mergeColorScheme = null;
        if (group != null) {
            mergeColorScheme = connectionProperties.getMergedColorScheme(group.getIdInDatabase());
        }

        return TextUtils.isEmpty(mergeColorScheme)
                ? appPreferences.getString("color_scheme_settings", AttributeFactory.getDefaultColorScheme())
                : mergeColorScheme;
    }

    /**
     * The merged size is used only if it is positive. Otherwise the fontSize preference is parsed,
     * and text that does not parse gives 8. For example, a merged size of 0 and a stored "abc"
     * yields 8.
     */
    private Integer getCurrentDefaultFontSize() {
        Integer mergeFontSize = null;
        if (group != null) {
            mergeFontSize = connectionProperties.getMergeFontSize(group.getIdInDatabase());
        }

        if ((mergeFontSize == null) || (mergeFontSize <= 0)) {
            String savedFontSize = appPreferences.getString("fontSize", "8");

            try {
                mergeFontSize = Integer.parseInt(savedFontSize);
            } catch (NumberFormatException error) {
                mergeFontSize = Integer.parseInt("8");
            }
        }

        return mergeFontSize;
    }

    /**
     * Keeps the caller's object itself, so the save callback's edits show up in the caller's
     * config without an apply step.
     */
    public <T extends ConnectionProperties> void setConfig(T config) {
        connectionProperties = config;
    }

    /**
     * The inherited row is shown only when the flag is true, the inherited name is non-null, a
     * merge scheme exists, and the connection's own scheme is null or equal to it. It is hidden
     * when the flag is off or the name is null, or when the own scheme differs. With the flag on
     * and a null merge scheme, the row is left as it was.
     */
    public void setFontSizeAndColor(String mergeColorScheme, boolean shouldShowBambooSpace, String bambooSpaceColorScheme) {
        String defaultColorScheme = getCurrentDefaultColorScheme();

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        if (shouldShowBambooSpace && bambooSpaceColorScheme != null) {
            if ((connectionProperties.getColorScheme() == null) && (mergeColorScheme != null)) {
                showInheritedColorScheme(bambooSpaceColorScheme);
            } else if ((connectionProperties.getColorScheme() != null) && (mergeColorScheme != null)) {
                if (TextUtils.equals(mergeColorScheme, connectionProperties.getColorScheme())) {
                    showInheritedColorScheme(bambooSpaceColorScheme);
                } else {
                    hideInheritedColorScheme();
                }
            }
        } else {
            hideInheritedColorScheme();
        }

        // With no own scheme, the label shows the merge scheme if non-empty, else the default,
        // tinted with the theme's clickableLayoutTitleColor. With an own scheme, that name shows
        // in the button's normal color.
        if (TextUtils.isEmpty(connectionProperties.getColorScheme())) {
            TypedArray connectionColorIndexes = fontSettingsButton.getContext().obtainStyledAttributes(
                    new int[]{R.attr.clickableLayoutTitleColor});

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(connectionColorIndexes.getInt(0, 0));
            spannableStringBuilder.append(TextUtils.isEmpty(mergeColorScheme) ? defaultColorScheme : mergeColorScheme);
            // The end index repeats the choice made for the appended text, so the span covers
            // exactly that string, e.g. 0 to 7 for a seven-character name.
            spannableStringBuilder.setSpan(foregroundColorSpan, 0, TextUtils.isEmpty(mergeColorScheme)
                    ? defaultColorScheme.length() : mergeColorScheme.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannableStringBuilder.append(connectionProperties.getColorScheme());
        }

        fontSettingsButton.setText(spannableStringBuilder);
    }

    public FontEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public FontEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public FontEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        layout = (ConstraintLayout) inflater.inflate(R.layout.font_editor_item_layout, this);

        AppCompatTextView selectedFontColorSchemeTitle = (AppCompatTextView) layout.findViewById(R.id.color_scheme_title);
        inheritedColorSchemeLayout = (LinearLayout) layout.findViewById(R.id.inherited_title_color_scheme_layout);
        inheritedColorSchemeTitle = (AppCompatTextView) layout.findViewById(R.id.inherited_color_scheme_title);
        fontSettingsButton = (Button) layout.findViewById(R.id.font_settings_button);

        TypedArray connectionColorIndexes = fontSettingsButton.getContext().obtainStyledAttributes(
                new int[]{R.attr.clickableLayoutTitleColor});

        fontSettingsButton.setTextColor(connectionColorIndexes.getInt(0, 0));
        SettingsClickListener settingsClickListener = new SettingsClickListener();
        layout.setOnClickListener(settingsClickListener);
        fontSettingsButton.setOnClickListener(settingsClickListener);
        appPreferences = TermiusStorage.getInstance().getPreferences();
    }

    /**
     * The group may be null; the fallback lookups then skip merged values and read preferences
     * directly.
     */
    public void setFragmentManagerAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    private void showInheritedColorScheme(String colorSchemeName) {
        inheritedColorSchemeTitle.setText(colorSchemeName);
        inheritedColorSchemeLayout.setVisibility(VISIBLE);
    }

    private void hideInheritedColorScheme() {
        inheritedColorSchemeLayout.setVisibility(GONE);
    }

}
