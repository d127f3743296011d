/*
 * Keeps a pane's header in step with its session. The picker label shows the host alias or
 * address, or the bucket name when the session has no SSH connection. The path row is rebuilt from
 * the path string on every change. Each folder button holds the path prefix up to it, clears the
 * file selection and asks the session to change there. The files adapter must be set before a
 * folder button or the home action is tapped. The hidden-files mode lives here; the menu toggles
 * it and tells the listener the new mode.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.hostngroups.z0.HostPickerView;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.transfer.BaseSftpManager;
import com.server.auditor.ssh.client.transfer.SftpOperationListener;

import app.terminal.model.SortMode;

/**
 * A pane's header: the current path as a row of folder names (a tap opens that folder) and the
 * header's action menu (new folder, home folder, show or hide hidden files).
 */
public class SftpPathAdapter {

    private final Context context;
    private final LinearLayout pathItems;
    private final HostPickerView hostPicker;
    private final SftpOperationListener listener;
    /**
     * Replaced through setSession; folder taps do nothing while this is null.
     */
    private BaseSftpManager session;
    private SftpFilesAdapter filesAdapter;
    /**
     * Never null: setPath turns null into an empty string.
     */
    private String path = "";
    /**
     * Null until setPaths; while null, the menu has no home entry.
     */
    private String homePath;
    private PopupMenu actions;
    /**
     * Starts from the stored setting and afterwards changes only through the menu toggle.
     */
    private SortMode mode;

    public SftpPathAdapter(Context context, ViewGroup header, HostPickerView hostPicker,
                           SftpOperationListener listener, BaseSftpManager session) {
        this.context = context;
        this.pathItems = header.findViewById(R.id.path_items_lin_lay);
        this.hostPicker = hostPicker;
        this.listener = listener;
        this.session = session;
        // Same stored setting, and default, as the pane's listing.
        mode = TermiusStorage.getInstance().getPreferences().getBoolean("show_hidden_settings", true)
                ? SortMode.Abc_show : SortMode.Abc_hide;
        header.findViewById(R.id.buttonActionMenuHeader).setOnClickListener(this::showActions);
        showHost();
    }

    public void setFilesAdapter(SftpFilesAdapter filesAdapter) {
        this.filesAdapter = filesAdapter;
    }

    public void setSession(BaseSftpManager session) {
        this.session = session;
        showHost();
    }

    /**
     * The picker's label names the pane's host (its alias, else its address) or bucket.
     */
    private void showHost() {
        // A session without an SSH connection is a bucket session, labelled with the bucket name.
        Connection connection = session.getSshConnection();
        hostPicker.setLabel(connection == null ? session.getBucketName()
                : TextUtils.isEmpty(connection.getAlias()) ? connection.getHost() : connection.getAlias());
    }

    public void setPaths(String currentPath, String homePath) {
        this.homePath = homePath;
        setPath(currentPath);
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
        pathItems.removeAllViews();
        StringBuilder prefix = new StringBuilder();
        // The negative limit keeps trailing empty pieces. "/home/user" gives buttons "/", "home/"
        // and "user/", which open "/", "/home/" and "/home/user/". Empty pieces after the first
        // are skipped, so "//x/" gives "/" and "x/". An empty path still gives one "/" button.
        for (String name : this.path.split("/", -1)) {
            if (prefix.length() > 0 && name.isEmpty()) {
                continue;
            }
            prefix.append(name).append('/');
            String target = prefix.toString();
            TextView item = new TextView(context);
            item.setText(name.isEmpty() ? "/" : name + "/");
            // Each button captures its own prefix string, so later appends do not change where it
            // leads.
            item.setOnClickListener(v -> openFolder(target));
            pathItems.addView(item);
        }
    }

    public void reset() {
        // Dismisses an open menu so at most one is shown; showActions calls this first.
        if (actions != null) {
            actions.dismiss();
            actions = null;
        }
    }

    private void openFolder(String folder) {
        if (session != null) {
            // The old selection indexes the old listing's positions, so it is cleared before the
            // directory changes.
            filesAdapter.clearSelection();
            session.cd(folder);
        }
    }

    private void showActions(android.view.View anchor) {
        reset();
        actions = new PopupMenu(context, anchor);
        Menu menu = actions.getMenu();
        // The click listener below branches on ids 0, 1 and 2; id 1 exists only when a home path
        // is known.
        menu.add(0, 0, 0, R.string.sftp_new_folder_dialog_tile);
        if (homePath != null) {
            menu.add(0, 1, 1, "Home");
        }
        menu.add(0, 2, 2, mode == SortMode.Abc_show ? "Hide hidden files" : "Show hidden files");
        actions.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 0) {
                // New folder hands the listener the current path.
                listener.onNameChosen(path);
            } else if (item.getItemId() == 1) {
                openFolder(homePath);
            } else {
                // The mode flips before the listener hears it, and the next menu's label follows
                // the new mode.
                mode = mode == SortMode.Abc_show ? SortMode.Abc_hide : SortMode.Abc_show;
                listener.onDirectoryOpened(mode);
            }
            return true;
        });
        actions.show();
    }
}
