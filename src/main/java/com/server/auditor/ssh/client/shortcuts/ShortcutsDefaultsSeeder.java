/*
 * Builds the stored shortcut groups from the default key lists. Pro shortcuts go first when pro
 * mode is active and the caller does not ask to reset them, and the standard defaults always
 * follow. saveShortcutGroups then packs the combined list into groups of four keys, each with an
 * ascending sort position.
 */
package com.server.auditor.ssh.client.shortcuts;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.DefaultShortcuts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortcutsDefaultsSeeder {
    public static void seedDefaults(boolean shouldResetProShortcuts) {
        DbAdapterAbstract adapter = AdapterRegistry.getInstance().getShortcutsTrainDBAdapter();
        adapter.remove(null);
        List<String> defaultShortcutsList = new ArrayList<>(DefaultShortcuts.DEFAULT_SHORTCUTS.length);
        // Pro shortcuts are kept only when no reset is requested and pro mode is on, and in that
        // case the promotion preference flag is also set to true.
        if (!shouldResetProShortcuts && TermiusStorage.getInstance().isProModeActive()) {
            defaultShortcutsList.addAll(Arrays.asList(DefaultShortcuts.PRO_SHORTCUTS));
            TermiusStorage.getInstance().getPreferences().edit().putBoolean("key_pro_shortcuts_promoted_v2.5.5", true).apply();
        }
        defaultShortcutsList.addAll(Arrays.asList(DefaultShortcuts.DEFAULT_SHORTCUTS));
        saveShortcutGroups(defaultShortcutsList);
    }

    public static void saveShortcutGroups(List<String> allShortcuts) {
        DbAdapterAbstract dbAdapter = AdapterRegistry.getInstance().getShortcutsTrainDBAdapter();
        // Slots start empty and are filled in order. A group is written only once its fourth slot
        // is filled.
        String[] nextGroup = { "", "", "", "" };
        int pos = 0;
        for (int i = 0; i < allShortcuts.size(); i++) {
            nextGroup[pos] = allShortcuts.get(i);
            if (pos == 3) {
                // The sort position uses integer division before multiplying, e.g. i = 3 gives 3 /
                // 4 = 0, so 0.0, and i = 7 gives 1, so 100.0. Groups land at 0, 100, 200 and so
                // on.
                dbAdapter.add(new ShortcutsTrainDBModel(nextGroup, i / 4 * 100.0));
                // A fresh array after each add means the next group never writes into the array
                // just handed to the model.
                nextGroup = new String[] { "", "", "", "" };
                pos = 0;
            } else {
                pos++;
            }
        }
    }
}
