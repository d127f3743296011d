/*
 * Lists every color scheme in AttributeFactory.COLOR_SCHEMES as a sample row drawn in that
 * scheme's foreground and background colors. Each row uses the terminal font stored in
 * preferences. The selected position, set at construction or through setSelectedPosition, decides
 * which row shows its highlight layout.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import app.settings.AttributeFactory;
import app.settings.TextAttributes;

public class ColorSchemeAdapter extends BaseAdapter {
    private int selectedPosition;
    private Typeface typeface;

    public ColorSchemeAdapter(Context context, int selectedPosition) {
        this.selectedPosition = selectedPosition;
        AppPreferences preferences = TermiusStorage.getInstance().getPreferences();
        // Falls back to the bundled Source Code Pro font when no terminal font is stored.
        String fontPath = preferences.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf");
        // The font is loaded once, so a later font change needs a new adapter.
        typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
    }

    public void setSelectedPosition(int selectedPosition) {
        // Stores the index only; the highlight moves after the list is told to redraw, for example
        // through notifyDataSetChanged.
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return AttributeFactory.COLOR_SCHEMES.size();
    }

    @Override
    public Object getItem(int position) {
        return AttributeFactory.COLOR_SCHEMES.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The scheme's attributes are rebuilt on every call rather than cached.
        TextAttributes attr = AttributeFactory.createEmulationConfig(AttributeFactory.COLOR_SCHEMES.get(position));
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_scheme_dialog_item, null);
        }
        TextView textView = view.findViewById(R.id.text);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        View background = view.findViewById(R.id.selected_layout);
        // Both branches are needed because a recycled row keeps the highlight visibility of the
        // row it last showed.
        if (selectedPosition == position) {
            background.setVisibility(View.VISIBLE);
        } else {
            background.setVisibility(View.GONE);
        }
        textView.setTextColor(attr.getForegroundColor(Color.WHITE, false));
        textView.setBackgroundColor(attr.getBackgroundColor(Color.WHITE));
        return view;
    }
}
