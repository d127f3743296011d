/*
 * Shows identities and SSH keys in one list and lets the user filter, open, pick and delete them.
 * applyQuery rebuilds the items list that IdentityListAdapter reads, in place. It works from the
 * identities cached by loadIdentities and the keys read by filterKeys. reload runs both on resume,
 * on each IdentityUpdateEvent and after a delete. A long press starts an action mode whose
 * selection the adapter keeps by position; after that, taps toggle rows, and delete hands
 * identities to the BaseIdentityDeleter and keys to the KeyDeleteController set from outside.
 */
package com.server.auditor.ssh.client.identities;

import android.content.Intent;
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
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fonts.ListSelectorFragment;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.history.ActionModeController;
import com.server.auditor.ssh.client.keymanager.LocalIdentifiable;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.keymanager.export.SshKeyExporter;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.ui.EmptyHintPresenter;
import com.server.auditor.ssh.client.ui.keys.KeyDeleteController;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.SearchViewController;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The keychain drawer section: saved identities, then SSH keys, filtered by the search query. A tap
 * opens the identity or key (or, with a selection listener set, picks it); a long press selects
 * rows for deletion. The list reloads on each IdentityUpdateEvent while resumed.
 */
public class KeychainFragment extends ListSelectorFragment<Object> implements CountProvider,
        ActionMode.Callback, GroupItemListener {

    protected RecyclerView recyclerView;
    /**
     * The same list instance the adapter reads, so it is changed in place and each change is
     * followed by a notify call.
     */
    protected final List<IdentityListAdapter.IdentityListItem> items = new ArrayList<>();
    protected IdentityListAdapter adapter;
    /**
     * All loaded identities, unfiltered; applyQuery filters this cache without going back to the
     * database.
     */
    private final List<Identity> identities = new ArrayList<>();
    private final ActionModeController actionModeHelper = new ActionModeController();
    private final EmptyHintPresenter emptyView = new EmptyHintPresenter();
    private BaseIdentityDeleter itemListener;
    private KeyDeleteController keyDeleter;
    /**
     * The last search text, reapplied on every reload so the filter survives changes to the data.
     */
    private String query = "";

    /**
     * Posted when identities or keys change, so the keychain reloads.
     */
    public static class IdentityUpdateEvent {
    }

    public void setItemListener(BaseIdentityDeleter itemListener) {
        this.itemListener = itemListener;
    }

    public void setKeyDeleter(KeyDeleteController keyDeleter) {
        this.keyDeleter = keyDeleter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu, which sets up the search view, is not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipable_recycler_fragment, container, false);
        // Inflated straight into the container, so the empty hint is attached there before it is
        // bound to the presenter.
        View emptyLayout = inflater.inflate(R.layout.keychain_empty_layout,
                (ViewGroup) view.findViewById(R.id.empty_view_container));
        emptyView.bindViews(emptyLayout);
        emptyView.setEmptyHintTextRes(getEmptyHintRes());

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new IdentityListAdapter(items, this);
        recyclerView.setAdapter(adapter);

        MultiSwipeRefreshLayout refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setSwipeableChildren(R.id.recycler_view);
        refreshLayout.setOnRefreshListener(() -> {
            // The spinner is stopped at once instead of waiting for the full sync to end.
            refreshLayout.setRefreshing(false);
            AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        });
        addNewIdentityButton();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so events posted while paused are missed; the reload here
        // catches up on them.
        EventBusHolder.getEventBus().register(this);
        reload();
    }

    @Override
    public void onPause() {
        EventBusHolder.getEventBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onIdentityUpdate(IdentityUpdateEvent event) {
        reload();
    }

    private void reload() {
        loadIdentities();
        // Reapplies the current query so the filter stays in effect over the new data.
        applyQuery(query);
    }

    protected void loadIdentities() {
        identities.clear();
        identities.addAll(AdapterRegistry.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter());
    }

    /**
     * The stored keys whose label holds the filter, ignoring case; an empty filter keeps all.
     */
    protected List<LocalIdentifiable> filterKeys(String filter) {
        List<LocalIdentifiable> keys = new ArrayList<>();
        for (SshKeyDBModel key : AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted()) {
            if (matches(key.getLabel(), filter)) keys.add(key);
        }
        return keys;
    }

    private static boolean matches(String text, String filter) {
        // The filter must already be lower case. Lowering the text with Locale.ENGLISH keeps
        // matching independent of the device language. For example, the query "Prod" becomes
        // "prod", which matches a title "my-PROD" but never a null title unless the filter is
        // empty.
        return filter.isEmpty() || (text != null && text.toLowerCase(Locale.ENGLISH).contains(filter));
    }

    private void applyQuery(String newQuery) {
        query = newQuery;
        String filter = query.toLowerCase(Locale.ENGLISH);
        items.clear();
        List<IdentityListAdapter.IdentityListItem> identityRows = new ArrayList<>();
        for (Identity identity : identities) {
            // An identity is shown when either its title or its username matches.
            if (matches(identity.getTitle(), filter) || matches(identity.getUsername(), filter)) {
                identityRows.add(new IdentityListAdapter.IdentityListItem(identity));
            }
        }
        addSection(createIdentityHeader(), identityRows);
        List<IdentityListAdapter.IdentityListItem> keyRows = new ArrayList<>();
        for (LocalIdentifiable key : filterKeys(filter)) {
            keyRows.add(new IdentityListAdapter.IdentityListItem(key));
        }
        addSection(createKeyHeader(), keyRows);
        if (adapter != null) {
            // Rebuilding shifts positions, so any selection is dropped; the adapter is null until
            // onCreateView has run.
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
        // Updated after the rows are rebuilt, together with the query that produced them.
        emptyView.updateVisibility(items.isEmpty(), query);
    }

    private void addSection(IdentityListAdapter.IdentityListItem header, List<IdentityListAdapter.IdentityListItem> rows) {
        // A section's header is added only when the section has rows; a null header from an
        // overriding create method leaves just the rows.
        if (header != null && !rows.isEmpty()) items.add(header);
        items.addAll(rows);
    }

    /**
     * The floating menu opens an empty identity editor, or the key editor to generate a new key.
     */
    protected void addNewIdentityButton() {
        FloatingActionButton fab = getActivity().findViewById(R.id.floating_action_button);
        // The single button is hidden in favour of the menu; either view may be absent from the
        // activity's layout, and then nothing is shown.
        if (fab != null) fab.hide(false);
        FloatingActionMenu actionMenu = getActivity().findViewById(R.id.floating_action_menu);
        if (actionMenu == null) return;
        // Removing the buttons first keeps a recreated view from adding them twice.
        actionMenu.removeAllMenuButtons();
        addMenuButton(actionMenu, R.id.new_identity_floating_mini_button, R.string.new_identity,
                () -> getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new IdentityEditFragment())
                        .addToBackStack(null)
                        .commit());
        addMenuButton(actionMenu, R.id.generate_key_floating_mini_button, R.string.generate_key,
                () -> startActivity(new Intent(getActivity(), SshKeyManagerChangeActivity.class).setAction("new")));
        actionMenu.showMenuButton(false);
    }

    private void addMenuButton(FloatingActionMenu actionMenu, int id, int label, ClickAction action) {
        FloatingActionButton item = new FloatingActionButton(getActivity());
        item.setId(id);
        item.setButtonSize(FloatingActionButton.SIZE_MINI);
        item.setLabelText(getString(label));
        item.setImageResource(R.drawable.fab_add);
        item.setOnClickListener(v -> {
            action.execute();
            // The menu closes after each action.
            actionMenu.close(true);
        });
        actionMenu.addMenuButton(item);
    }

    protected int getEmptyHintRes() {
        return R.string.empty_hint_keychain;
    }

    protected IdentityListAdapter.IdentityListItem createIdentityHeader() {
        return new IdentityListAdapter.IdentityListItem(getString(R.string.identities));
    }

    protected IdentityListAdapter.IdentityListItem createKeyHeader() {
        return new IdentityListAdapter.IdentityListItem(getString(R.string.ssh_keys));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.grid_menu, menu);
        MenuItemImpl searchItem = (MenuItemImpl) menu.findItem(R.id.search);
        SearchViewController controller = new SearchViewController(getActivity(), searchItem);
        controller.applyDefaultColors();
        controller.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                applyQuery(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                applyQuery(text);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public int getCount() {
        return R.string.keychain;
    }

    /**
     * With a selection listener set the row's identity or key is picked; otherwise an identity
     * opens its editor and a key its key screen.
     */
    @Override
    public void onItemClick(int position, PathSelectionListener listener) {
        IdentityListAdapter.IdentityListItem item = items.get(position);
        // Headers have no item and ignore taps.
        if (item.getItem() == null) {
            return;
        } else if (actionModeHelper.isActive()) {
            adapter.toggleSelection(position);
            if (listener != null) listener.onPathChanged(adapter.isSelected(position), 300);
            if (adapter.getSelectedCount() == 0) {
                actionModeHelper.getActionMode().finish();
            } else {
                actionModeHelper.getActionMode().invalidate();
            }
        } else if (selectionListener != null) {
            selectionListener.onItemSelected(item.getItem());
        } else if (item.identity != null) {
            if (itemListener != null) itemListener.onIdSelected(item.identity.getId());
        } else {
            // The cast holds for the rows built from filterKeys here, which yields only stored
            // SshKeyDBModel entries.
            SshKeyExporter.openKeyActivity(getActivity(), (SshKeyDBModel) item.key, item.key.getLocalId());
        }
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener listener) {
        // A long press is handled as a context click without a point.
        return onItemContextClick(position, null, listener);
    }

    @Override
    public boolean onItemContextClick(int position, Point point, PathSelectionListener listener) {
        // While the mode is active, long presses toggle rows like taps. Otherwise a non-header row
        // becomes the first selection and the mode starts. True is returned even for headers, so
        // the press always counts as handled.
        if (actionModeHelper.isActive()) {
            onItemClick(position, listener);
        } else if (items.get(position).getItem() != null) {
            adapter.toggleSelection(position);
            if (listener != null) listener.onPathChanged(true, 300);
            actionModeHelper.start((AppCompatActivity) getActivity(), this);
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return actionModeHelper.onMenuCreated(mode, menu, R.menu.keychain_contextual_menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Runs on each invalidate, so the title always shows the current selected count.
        mode.setTitle(getString(R.string.d_selected, adapter.getSelectedCount()));
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only delete is handled; other menu items fall through with false.
        if (item.getItemId() != R.id.delete) return false;
        deleteSelected();
        // Finishing the mode calls onDestroyActionMode, which clears the selection.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The selection is cleared whenever the mode ends, whether by delete, by back or by
        // deselecting the last row.
        actionModeHelper.stop();
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    /**
     * Identities go through the shared-item check; keys are deleted through the key deleter, which
     * asks first when hosts still use a key.
     */
    private void deleteSelected() {
        List<Long> identityIds = new ArrayList<>();
        // These positions index items as they are displayed, so they are read before reload
        // rebuilds the list.
        for (int position : adapter.getSelectedPositions()) {
            IdentityListAdapter.IdentityListItem row = items.get(position);
            if (row.identity != null) {
                identityIds.add(row.identity.getId());
            } else if (row.key != null && keyDeleter != null) {
                keyDeleter.deleteKey(row.key, true);
            }
        }
        if (!identityIds.isEmpty() && itemListener != null) {
            // Identity ids are collected so that the shared check runs once for the whole batch.
            long[] ids = new long[identityIds.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = identityIds.get(i);
            itemListener.deleteWithSharedCheck(getActivity(), ids);
        }
        // Rebuilds the list at once rather than waiting for an update event.
        reload();
    }
}
