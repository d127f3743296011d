package com.server.auditor.ssh.client.fonts;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;

import java.util.List;

/**
 * Base of the screens that pick one item for an editor (a charset, a host found nearby, a
 * snippet, an identity or key): the picked item goes to the listener the editor set.
 */
public abstract class ListSelectorFragment<T> extends Fragment {

    /**
     * While null, taps do nothing.
     */
    protected SelectionListener<T> selectionListener;

    public void setSelectionListener(SelectionListener<T> selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * A plain list of the items' titles; a tap hands that item to the listener.
     */
    protected ListView createList(Context context, List<T> items, List<String> titles) {
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, R.layout.simple_list_item, titles));
        // position indexes items, so items and titles must hold the same entries in the same
        // order. The lists are read at tap time, so entries added later count too.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (selectionListener != null) {
                selectionListener.onItemSelected(items.get(position));
            }
        });
        return list;
    }

    public interface SelectionListener<T> {
        void onItemSelected(T item);
    }
}
