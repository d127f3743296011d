/*
 * Backs the grid of keys that covers the soft keyboard. A GridView asks getView for each cell.
 * getView reuses a recycled key view or makes a new one, sizes it, and styles it through
 * KeyStyler.bindKey. Tapping a key sends that key's text to the KeyActionListener given at
 * construction.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyStyler;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.modifier.KeyActionListener;

import java.util.List;

/**
 * The keys of the grid that covers the soft keyboard; a tapped key is sent through the listener.
 */
public class KeyboardCoverAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> keys;
    private final String terminalStyle;
    private final KeyActionListener listener;

    public KeyboardCoverAdapter(Context context, List<String> keys, String terminalStyle, KeyActionListener listener) {
        this.context = context;
        this.keys = keys;
        this.terminalStyle = terminalStyle;
        this.listener = listener;
    }

    /**
     * The cell count is the size of the list passed in.
     */
    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Object getItem(int position) {
        return keys.get(position);
    }

    /**
     * Ids are just positions, so they are not stable if the key list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a KeyTextView; any other view is replaced with a
        // new key.
        KeyTextView keyView = convertView instanceof KeyTextView ? (KeyTextView) convertView : new KeyTextView(context);
        keyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.key_text_view_height)));
        keyView.setGravity(Gravity.CENTER);
        keyView.setMaxLines(1);
        final String key = keys.get(position);
        // Never shown as chosen, since a cover key has no selected state.
        KeyStyler.bindKey(terminalStyle, keyView, key, position, false);
        // The click listener is set again on every bind, so a recycled view sends its current key,
        // not the one it showed before.
        keyView.setOnClickListener(v -> listener.onKeySent(key));
        return keyView;
    }
}
