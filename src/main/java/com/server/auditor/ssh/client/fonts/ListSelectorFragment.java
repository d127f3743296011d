package com.server.auditor.ssh.client.fonts;

import androidx.fragment.app.Fragment;

/**
 * Base of the screens that pick one item for an editor (a charset, a host found nearby, a
 * snippet, an identity or key): the picked item goes to the listener the editor set.
 */
public abstract class ListSelectorFragment<T> extends Fragment {

    protected SelectionListener<T> selectionListener;

    public void setSelectionListener(SelectionListener<T> selectionListener) {
        this.selectionListener = selectionListener;
    }

    public interface SelectionListener<T> {
        void onItemSelected(T item);
    }
}
