/*
 * Migration step that resets the terminal font preference to the first entry of the FontValues
 * resource array when the stored value is not in that array.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.Arrays;
import java.util.List;

public class FontMigration implements Migration {

    @Override
    public void migrate(SharedPreferences defaultSharedPreferences) {
        String[] fontValues = TermiusApplication.getInstance().getResources().getStringArray(R.array.FontValues);
        List<String> list = Arrays.asList(fontValues);
        String selectedFont = defaultSharedPreferences.getString("fontTerminal", list.get(0));
        // When no font is stored, the default is list.get(0), which is in the list, so nothing is
        // written.
        if (!list.contains(selectedFont)) {
            defaultSharedPreferences.edit().putString("fontTerminal", list.get(0)).apply();
        }
    }
}
