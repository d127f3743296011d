/*
 * Shows a single-choice dialog over every charset name that Charset.availableCharsets returns, in
 * that map's sorted order. initCharsets and setDefaultCharset must be called before the dialog is
 * shown, since onCreateDialog reads their fields. A tap reports the name and closes the dialog.
 */
package com.server.auditor.ssh.client.fonts;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The charset dialog of the editors: the charsets this system knows, the connection's own one
 * checked, or the inherited default while it has none. A pick goes to the listener and closes it.
 */
public class CharsetSelectorFragment extends DialogFragment {

    private String currentCharset;
    private String defaultCharset;
    private ListSelectorFragment.SelectionListener<String> selectionListener;

    public void initCharsets(String currentCharset, ListSelectorFragment.SelectionListener<String> selectionListener) {
        this.currentCharset = currentCharset;
        this.selectionListener = selectionListener;
    }

    public void setDefaultCharset(String defaultCharset) {
        this.defaultCharset = defaultCharset;
    }

    public void showInManager(FragmentManager fragmentManager) {
        show(fragmentManager, "charset_selector");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> charsets = new ArrayList<>(Charset.availableCharsets().keySet());
        // An empty or null current charset falls back to the default. If the resulting name is not
        // in the list, for example a null default, indexOf gives -1 and no item starts checked.
        String checked = TextUtils.isEmpty(currentCharset) ? defaultCharset : currentCharset;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.charset_title)
                .setSingleChoiceItems(charsets.toArray(new String[0]), charsets.indexOf(checked), (dialog, which) -> {
                    if (selectionListener != null) {
                        // which indexes the same list the items were built from, so it maps
                        // straight back to the charset name.
                        selectionListener.onItemSelected(charsets.get(which));
                    }
                    dismiss();
                })
                .create();
    }
}
