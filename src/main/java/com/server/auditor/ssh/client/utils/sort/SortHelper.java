package com.server.auditor.ssh.client.utils.sort;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.FragmentActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

/**
 * A list's sort order: its menu item, the dialog that picks the order and the preference that
 * stores it by name under the list's key.
 */
public final class SortHelper {

    /**
     * The order a list takes while none is stored.
     */
    public static final SortType DEFAULT_SORT_TYPE = SortType.ByName;

    private final String prefKey;
    private final Runnable onSortChanged;

    public SortHelper(Context context, String prefKey, Runnable onSortChanged) {
        this.prefKey = prefKey;
        this.onSortChanged = onSortChanged;
    }

    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sort_menu, menu);
    }

    public SortType getSortType() {
        // valueOf throws for a stored name that no constant has, so renaming a SortType breaks
        // lists that stored the old name.
        return SortType.valueOf(TermiusStorage.getInstance().getPreferences()
                .getString(prefKey, DEFAULT_SORT_TYPE.name()));
    }

    /**
     * Picking an order stores it and tells the list to reload.
     */
    public void showSortDialog(FragmentActivity activity) {
        SortType[] types = SortType.values();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sort_by)
                .setSingleChoiceItems(R.array.sort_types, getSortType().ordinal(), (dialog, which) -> {
                    // Stored before the callback runs, so the reload reads the new order.
                    TermiusStorage.getInstance().getPreferences().edit()
                            .putString(prefKey, types[which].name()).apply();
                    dialog.dismiss();
                    onSortChanged.run();
                })
                .show();
    }
}
