package com.server.auditor.ssh.client.host.editor;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;

/**
 * The save action of the editor menus: dimmed and disabled while there is nothing to save.
 */
final class EditorMenu {

    private EditorMenu() {
    }

    static void enableSave(Fragment fragment, Menu menu, boolean enabled) {
        // The inflated menu must contain R.id.save; findItem returns null otherwise.
        MenuItem save = menu.findItem(R.id.save);
        save.setEnabled(enabled);
        // The alpha comes from integer resources and must lie in 0..255 for Drawable.setAlpha.
        save.getIcon().setAlpha(fragment.getResources().getInteger(
                enabled ? R.integer.save_item_alpha_100 : R.integer.save_item_alpha_30));
    }
}
