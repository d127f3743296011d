/*
 * Lists the open terminal sessions from SessionManager as rows and keeps them current by
 * rebuilding the list on resume and on every session event posted to the event bus while started.
 * Taps either open a session through the TerminalConnectionController or, while an action mode is
 * running, toggle the row's selection. Closing by menu, action mode or a row's disconnect button
 * all go through closeSessions, which maps row positions to session ids and then rebuilds the
 * rows. The row list, the adapter and the ActionModeController are shared by all these paths, so
 * positions are only valid until the next refresh.
 */
package com.server.auditor.ssh.client.connections;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.fragments.containers.QuickConnectListener;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.history.ActionModeController;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.session.model.IndexedSession;
import com.server.auditor.ssh.client.session.model.SessionFlag;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's terminals section: one row per open terminal session. A tap opens the session, a
 * long press selects rows to close together, and the row's close button ends one session.
 */
public class ConnectionsFragment extends Fragment implements CountProvider, ActionMode.Callback,
        ConnectionsAdapter.AdapterListener {

    /**
     * Rows in display order; cleared and refilled by refreshConnections, so a position taken
     * before a refresh may point at another session afterwards.
     */
    protected final List<ConnectionsAdapter.ConnectionItem> items = new ArrayList<>();
    protected ConnectionsAdapter adapter;
    protected RecyclerView recyclerView;
    /**
     * Holds the action mode for multi-select; isActive tells the click handlers whether a tap
     * selects or opens.
     */
    protected final ActionModeController selectionHelper = new ActionModeController();

    /**
     * May be null; without it taps open nothing and closing falls back to disconnecting through
     * SessionManager directly.
     */
    private TerminalConnectionController callback;
    private QuickConnectListener quickConnectListener;

    public void setCallback(TerminalConnectionController callback) {
        this.callback = callback;
    }

    public void setQuickConnectListener(QuickConnectListener quickConnectListener) {
        this.quickConnectListener = quickConnectListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called, so the close-all item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.connections_fragment_layout, container, false);
        root.findViewById(R.id.quick_connect_cli_layout).setOnClickListener(v -> {
            if (quickConnectListener != null) {
                quickConnectListener.onQuickConnect(v);
            }
        });
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Built after items exists so the adapter is handed the same list refreshConnections
        // fills.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so session events while stopped are missed;
        // onResume's refresh catches up on them.
        EventBusHolder.getEventBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshConnections();
    }

    @Override
    public void onStop() {
        EventBusHolder.getEventBus().unregister(this);
        super.onStop();
    }

    /**
     * Delivered on the main thread, so items is only changed there, as adapter notifications
     * require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionsChanged(SessionFlag flag) {
        refreshConnections();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionClosed(IndexedSession session) {
        refreshConnections();
    }

    protected List<ActiveConnection> getActiveConnections() {
        // Overridable source of sessions; refreshConnections reads it anew on each call.
        return SessionManager.getInstance().getActiveTerminalConnection();
    }

    protected ConnectionsAdapter createAdapter() {
        return new ConnectionsAdapter(items, this);
    }

    /** Rebuilds the rows from the sessions open now. */
    protected void refreshConnections() {
        items.clear();
        for (ActiveConnection connection : getActiveConnections()) {
            // Null entries are skipped, so the row count can be lower than the session count.
            if (connection != null) {
                items.add(new ConnectionsAdapter.ConnectionItem(connection));
            }
        }
        // Null before onCreateView; the rows are still filled and shown once the adapter is
        // created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** The menu of the action mode while rows are selected; 0 for none. */
    public int getMenuResId() {
        return R.menu.connections_action_menu;
    }

    public int getTitleResId() {
        return R.string.active_connections_fragment;
    }

    @Override
    public int getCount() {
        return getTitleResId();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.connections_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes every row: with three rows the positions are 0, 1 and 2.
        if (item.getItemId() == R.id.close_all_connections) {
            closeSessions(allPositions());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private List<Integer> allPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        return positions;
    }

    /**
     * Each position is looked up in items before the refresh at the end, so the ids match the rows
     * the user saw. Example: rows with session ids 5, 7 and 9 and positions [0, 2] give ids [5,
     * 9].
     */
    private void closeSessions(List<Integer> positions) {
        long[] ids = new long[positions.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(positions.get(i)).connection.getId();
        }
        if (callback != null) {
            callback.onIdsSelected(ids);
        } else {
            for (long id : ids) {
                // The id is cast to int for SessionManager and true is passed along with it.
                SessionManager.getInstance().disconnectTerminalSession((int) id, true);
            }
        }
        // Rebuilds after closing so closed sessions drop out even if no session event arrives.
        refreshConnections();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return selectionHelper.onMenuCreated(mode, menu, getMenuResId());
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Runs on creation and again on each invalidate from toggleSelection, so the title follows
        // the selected count.
        mode.setTitle(getString(R.string.d_selected, adapter.getSelectedCount()));
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.close_connection) {
            closeSessions(adapter.getSelectedPositions());
            // Finishing the mode runs onDestroyActionMode, which clears the selection the close
            // just used.
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Reached whether the mode ends by the close action, by the count reaching zero or by the
        // user dismissing it; the selection is cleared in every case.
        selectionHelper.stop();
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position, PathSelectionListener pathSelectionListener) {
        onItemClicked(position, pathSelectionListener);
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener pathSelectionListener) {
        return onItemLongClickWithoutPoint(position, pathSelectionListener);
    }

    @Override
    public boolean onItemContextClick(int position, Point point, PathSelectionListener pathSelectionListener) {
        return onItemLongClicked(position, point, pathSelectionListener);
    }

    /** Toggles the row while selecting; otherwise opens its session. */
    public void onItemClicked(int position, PathSelectionListener listener) {
        if (selectionHelper.isActive()) {
            toggleSelection(position, listener);
            return;
        }
        ActiveConnection connection = items.get(position).connection;
        if (callback != null) {
            // The connection's own id is passed next to it as the session id.
            callback.openActiveSession(connection, connection.getId());
        }
    }

    /**
     * The touch point is not used; a context click acts like a long press.
     */
    public boolean onItemLongClicked(int position, Point touchPoint, PathSelectionListener listener) {
        return onItemLongClickWithoutPoint(position, listener);
    }

    /** Starts selecting with this row. */
    public boolean onItemLongClickWithoutPoint(int position, PathSelectionListener listener) {
        if (!selectionHelper.isActive()) {
            // Starts the action mode only once; later long presses just toggle rows in the running
            // mode.
            selectionHelper.start((AppCompatActivity) getActivity(), this);
        }
        toggleSelection(position, listener);
        return true;
    }

    private void toggleSelection(int position, PathSelectionListener listener) {
        adapter.toggleSelection(position);
        // Tells the row's listener its new selected state along with the adapter's delay.
        listener.onPathChanged(adapter.isSelected(position), adapter.getDelay());
        // The mode may not exist yet; then only the row and its listener are updated.
        if (selectionHelper.getActionMode() == null) {
            return;
        }
        if (adapter.getSelectedCount() == 0) {
            // Deselecting the last row ends the mode rather than leaving an empty selection open.
            selectionHelper.getActionMode().finish();
        } else {
            selectionHelper.getActionMode().invalidate();
        }
    }

    @Override
    public void onDisconnectItem(int index) {
        // A single-row close, using the same path and refresh as the multi-select close.
        closeSessions(java.util.Collections.singletonList(index));
    }
}
