/*
 * Runs a command from a side panel as a terminal session tied to one of the SFTP panes, and shows
 * the SFTP browser in single-pane mode. runCommandInPane picks the pane, clones a connection for
 * it, attaches the command and edit flags, and hands the clone to TerminalConnectionManager.
 * Between onStart and onStop the fragment is registered on the shared event bus, so permission
 * results posted there reach onPermissionResult. On its first start it also posts a
 * DefaultTerminalCallback event.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.DefaultTerminalCallback;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanel;
import com.server.auditor.ssh.client.utils.EventBusHolder;

import org.greenrobot.eventbus.Subscribe;

public class SftpEditorFragment extends SftpFragment implements SidePanel {

    /**
     * Cleared on the first onStart, so the DefaultTerminalCallback event is posted once per
     * fragment instance rather than on every return to the foreground.
     */
    private boolean firstStart = true;

    public SftpEditorFragment() {
    }

    @Override
    public void runCommandInPane(String command, int paneId) {
        // Only ids 0 and 1 change the pane; any other id reuses the pane selected earlier, so
        // selectedPane must already be set in that case.
        if (paneId == 0) {
            selectedPane = firstPane;
        } else if (paneId == 1) {
            selectedPane = secondPane;
        }
        Connection connection = selectedPane.getConnection();
        Connection openedConnection = null;
        // Prefers a copy of an open terminal connection whose host id matches the pane
        // connection's id; entries with a null host id are skipped and the first match wins.
        for (ActiveConnection activeConnection : SessionManager.getInstance().getActiveTerminalConnection()) {
            if (activeConnection.getHostId() != null && activeConnection.getHostId().equals(connection.getId())) {
                openedConnection = activeConnection.cloneConnection();
                break;
            }
        }
        // No open terminal matches this host, so the pane's own connection is cloned instead.
        if (openedConnection == null) {
            openedConnection = connection.cloneConnection();
        }
        SnippetItem snippet = new SnippetItem(command, -1L);
        // The command becomes the startup snippet only when the clone has SSH properties; without
        // them the session still gets the title and edit flags but no startup command.
        if (openedConnection.getSshProperties() != null) {
            openedConnection.getSshProperties().setStartupSnippet(snippet);
        }

        // buildSessionTitle reads the second word, so a one-word command throws here before any
        // session is started.
        openedConnection.setSftpCommand(buildSessionTitle(command));
        openedConnection.setSftpEdit(true);

        openedConnection.setQuickSftpEdit(true);

        // onCreate resets this to false for each new fragment.
        enabled = true;
        TerminalConnectionManager.startTerminalSession(getActivity(), openedConnection);
    }

    /**
     * keyCode is passed straight through as the scroll direction, so a negative value asks about
     * scrolling left and a positive one about scrolling right; with no view pager the answer is
     * false.
     */
    @Override
    public boolean isItemSelected(int keyCode) {
        return viewPager != null && viewPager.canScrollHorizontally(keyCode);
    }

    @Override
    public void clearSelection() {
        leftPane.clearSelection();
        rightPane.clearSelection();
    }

    @Override
    public void selectAll() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enabled = false;
        setHasOptionsMenu(true);
    }

    @Override
    protected boolean isSinglePane(){
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null if the menu built by the superclass lacks close_all_sftp, and the
        // next line would then throw.
        MenuItem closeAllItem = menu.findItem(R.id.close_all_sftp);
        closeAllItem.setVisible(false);
    }

    /**
     * The request code, permissions and grant results from the event are passed on unchanged to
     * the fragment's own permission handler.
     */
    @Subscribe
    public void onPermissionResult(PermissionResultEvent permissionEvent) {
        onRequestPermissionsResult(permissionEvent.getRequestCode(),
                permissionEvent.getPermissions(),
                permissionEvent.getGrantResults());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; EventBus throws when the same subscriber is
        // registered twice, so the two calls must stay balanced.
        EventBusHolder.getEventBus().register(this);
        // The host activity must contain a view with id tabLayout, or this line throws.
        View tabLayout = getActivity().findViewById(R.id.tabLayout);
        tabLayout.setVisibility(View.VISIBLE);
        if (firstStart) {
            firstStart = false;
            EventBusHolder.getEventBus().post(new DefaultTerminalCallback());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusHolder.getEventBus().unregister(this);
    }

    /**
     * Takes the first two space-separated words of the command, drops "; exit" and single quotes,
     * and keeps the last path segment of the second word. For example, "vim '/etc/hosts'; exit"
     * gives "vim hosts". The command needs at least two words.
     */
    private String buildSessionTitle(String command) {
        // Splitting on single spaces turns doubled spaces into empty words: "vim  a.txt" gives
        // ["vim", "", "a.txt"] and the title "vim ". A bare "/" as the second word leaves no
        // segments, so the last-segment index throws.
        String[] parts = command.replace("; exit", "").replace("'", "").split(" ");
        String app = parts[0];
        String file = parts[1];
        String[] fileParts = file.split("/");
        return app + " " + fileParts[fileParts.length - 1];
    }
}
