/*
 * Sets an action bar title from the string resource id that a CountProvider returns. For the
 * user-info title while logged in, it shows the stored account username instead of the resource
 * text.
 */
package com.server.auditor.ssh.client.navigation.updater;

import androidx.appcompat.app.ActionBar;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.callbacks.CountProvider;

public class TitleUpdater {
    private ActionBar actionBar;

    public TitleUpdater(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void updateTitle(CountProvider countProvider) {
        // A null provider, a null action bar or a returned id of 0 each leave the current title
        // untouched.
        if (countProvider == null) return;

        int title = countProvider.getCount();

        if (actionBar != null && title != 0) {
            if (title == R.string.user_info_title && TermiusStorage.getInstance().isLoggedIn()) {
                actionBar.setTitle(TermiusStorage.getInstance().getApiKey().getUsername());
            } else {
                actionBar.setTitle(title);
            }
        }
    }
}
