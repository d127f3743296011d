package com.server.auditor.ssh.client.fonts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

import java.util.Arrays;
import java.util.List;

import app.settings.AttributeFactory;

/**
 * Picks the terminal's font size, colour scheme and, in the app settings, its font. Save hands
 * the choice to the listener and closes the screen; a size or scheme left untouched is passed on
 * as it was set (null when none was).
 */
public class TerminalAppearanceFragment extends Fragment {

    private static final int MIN_FONT_SIZE = 4;
    private static final int MAX_FONT_SIZE = 40;

    public interface SettingsSaveListener {
        void onSettingsSaved(Integer fontSize, String colorScheme, FontChoice font);
    }

    /**
     * A font by the name shown for it and its asset path.
     */
    public static class FontChoice {
        public final String name;
        public final String path;

        FontChoice(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    private SettingsSaveListener saveListener;
    private String selectedColorScheme;
    private String savedColorScheme;
    private Integer selectedFontSize;
    private Integer defaultFontSize;
    private boolean hideFontSizeControls;
    private boolean showFonts;

    public static TerminalAppearanceFragment newInstance(boolean showFonts) {
        TerminalAppearanceFragment fragment = new TerminalAppearanceFragment();
        fragment.showFonts = showFonts;
        return fragment;
    }

    public void setSaveListener(SettingsSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    public void setSelectedColorScheme(String selectedColorScheme) {
        this.selectedColorScheme = selectedColorScheme;
    }

    /**
     * The scheme that applies while none is selected.
     */
    public void setSavedColorScheme(String savedColorScheme) {
        this.savedColorScheme = savedColorScheme;
    }

    public void setSelectedFontSize(Integer selectedFontSize) {
        this.selectedFontSize = selectedFontSize;
    }

    /**
     * The size that applies while none is selected.
     */
    public void setDefaultFontSize(Integer defaultFontSize) {
        this.defaultFontSize = defaultFontSize;
    }

    public void setHideFontSizeControls(boolean hideFontSizeControls) {
        this.hideFontSizeControls = hideFontSizeControls;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.terminal_appearance_fragment, container, false);
        setupFontSize(root);
        GridView schemes = root.findViewById(R.id.scheme_grid_view);
        schemes.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, AttributeFactory.COLOR_SCHEMES));
        schemes.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        String shownScheme = selectedColorScheme != null ? selectedColorScheme
                : savedColorScheme != null ? savedColorScheme : AttributeFactory.getDefaultColorScheme();
        schemes.setItemChecked(AttributeFactory.COLOR_SCHEMES.indexOf(shownScheme), true);
        schemes.setOnItemClickListener((parent, view, position, id) ->
                selectedColorScheme = AttributeFactory.COLOR_SCHEMES.get(position));

        List<String> fontNames = Arrays.asList(getResources().getStringArray(R.array.FontArray));
        List<String> fontPaths = Arrays.asList(getResources().getStringArray(R.array.FontValues));
        Spinner fonts = root.findViewById(R.id.terminal_font_spinner);
        fonts.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, fontNames));
        int fontIndex = fontPaths.indexOf(TermiusStorage.getInstance().getPreferences()
                .getString("fontTerminal", fontPaths.get(0)));
        fonts.setSelection(Math.max(fontIndex, 0));
        fonts.setVisibility(showFonts ? View.VISIBLE : View.GONE);

        root.findViewById(R.id.save).setOnClickListener(v -> {
            int font = fonts.getSelectedItemPosition();
            if (saveListener != null) {
                saveListener.onSettingsSaved(selectedFontSize, selectedColorScheme,
                        new FontChoice(fontNames.get(font), fontPaths.get(font)));
            }
            getParentFragmentManager().popBackStack();
        });
        return root;
    }

    private void setupFontSize(View root) {
        root.findViewById(R.id.font_size_layout).setVisibility(hideFontSizeControls ? View.GONE : View.VISIBLE);
        TextView label = root.findViewById(R.id.font_size_label);
        SeekBar seekBar = root.findViewById(R.id.font_size_seek_bar);
        seekBar.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
        int size = selectedFontSize != null ? selectedFontSize
                : defaultFontSize != null ? defaultFontSize
                : Integer.parseInt(TermiusStorage.getInstance().getPreferences().getString("fontSize", "8"));
        seekBar.setProgress(size - MIN_FONT_SIZE);
        label.setText(String.valueOf(size));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    selectedFontSize = progress + MIN_FONT_SIZE;
                    label.setText(String.valueOf(selectedFontSize));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }
}
