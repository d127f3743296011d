/*
 * Tracks one support action mode and whether its menu is up. start asks the activity to open the
 * mode, and the callback's menu creation is expected to call onMenuCreated. That marks the mode
 * active and posts a false BooleanFlag on the shared event bus. stop posts a true flag and clears
 * the active state, and finish ends the mode only while it is active.
 */
package com.server.auditor.ssh.client.history;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.server.auditor.ssh.client.ui.BooleanFlag;
import com.server.auditor.ssh.client.utils.EventBusHolder;

public class ActionModeController {
    private ActionMode actionMode;
    private boolean active = false;

    public void start(AppCompatActivity activity, ActionMode.Callback callback) {
        actionMode = activity.startSupportActionMode(callback);
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public boolean isActive() {
        return active;
    }

    public void stop() {
        EventBusHolder.getEventBus().post(new BooleanFlag(true));
        active = false;
    }

    public boolean onMenuCreated(ActionMode actionMode, Menu menu, int actionMenuRes) {
        active = true;
        // A zero resource id skips inflation and leaves the menu as passed in.
        if (actionMenuRes != 0)
            actionMode.getMenuInflater().inflate(actionMenuRes, menu);
        EventBusHolder.getEventBus().post(new BooleanFlag(false));
        return true;
    }

    public void finish() {
        if (active && actionMode != null) actionMode.finish();
    }
}
