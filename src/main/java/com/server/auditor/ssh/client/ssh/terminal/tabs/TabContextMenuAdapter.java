/*
 * Lists four fixed, localized tab actions and reports a tapped row's index to the callback. The
 * index order is the contract with the callback: 0 clone, 1 color scheme, 2 page title, 3 close.
 */
package com.server.auditor.ssh.client.ssh.terminal.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class TabContextMenuAdapter extends BaseAdapter {
    public interface TabContextMenuCallback {
        void onItemSelected(int menuItem);
    }

    private TabContextMenuCallback callback;

    private Context context;
    private LayoutInflater inflater;
    private List<String> items;

    public TabContextMenuAdapter(Context context, TabContextMenuCallback callback) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.callback = callback;
        this.items = new ArrayList<>();

        // The order of these calls fixes the indices passed to onItemSelected.
        items.add(context.getString(R.string.clone_tab));
        items.add(context.getString(R.string.chooseColorScheme));
        items.add(context.getString(R.string.change_page_title_menu_item));
        items.add(context.getString(R.string.close));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // A row's id is its position, matching the index sent to the callback.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Only newly inflated views are themed; recycled views keep the background they already
        // have.
        if (view == null) {
            view = inflater.inflate(R.layout.spinner_dropdown_item, viewGroup, false);
            applyTheme((TextView) view);
        }

        // The listener is replaced on every call because a recycled view may now stand for a
        // different index.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onItemSelected(i);
            }
        });

        ((TextView) view).setText(items.get(i));

        return view;
    }

    private void applyTheme(TextView view) {
        // The background color comes from the current theme's terminalTabColor attribute.
        view.setBackgroundColor(
                ThemeUtils.resolveThemeAttribute(
                        context, R.attr.terminalTabColor
                )
        );
    }
}
