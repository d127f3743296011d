/*
 * Lets the user pick cloud hosts from a grid and import them into a chosen group with chosen tags,
 * then finishes the hosting activity with a result message. A caller fills hosts, selectedGroup
 * and selectedTags through the setters. Each onResume turns hosts into the shared items list of
 * group headers and hosts that HostsAdapter displays. Taps on cards come back through the
 * GroupItemListener methods, which toggle the adapter's selection and rebuild the import button.
 * That button leads to finishWithSelection, which maps selected positions back to hosts and hands
 * them to CloudHostImporter; subclasses supply the singular and plural message resources.
 */
package com.server.auditor.ssh.client.iaas.base.chooser;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.iaas.base.CloudHostImporter;
import com.server.auditor.ssh.client.ui.EmptyHintPresenter;
import com.server.auditor.ssh.client.ui.GridColumnController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static android.app.Activity.RESULT_OK;

public abstract class HostChooserFragment<T> extends Fragment implements CountProvider, GroupItemListener {
    protected GroupDBModel selectedGroup;
    protected List<TagDBModel> selectedTags = new ArrayList<>();
    /**
     * Source hosts as given to setHosts; items is derived from it in rebuildItems, so changes here
     * show only after the next rebuild.
     */
    protected List<CloudHost> hosts = new ArrayList<>();
    /**
     * Shared by reference with the adapter, so it is changed in place and followed by
     * notifyDataSetChanged; header entries make its positions differ from indexes in hosts.
     */
    protected List<HostsAdapter.HostItem> items = new ArrayList<>();
    private EmptyHintPresenter emptyStateHelper = new EmptyHintPresenter();
    private RecyclerView recyclerView;
    private HostsAdapter adapter;
    private GridColumnController layoutHelper = new GridColumnController();

    private Button importButton;
    private ViewGroup actionView;
    /**
     * Holder for the import button; if the layout has no import_action_container this stays null
     * and no button is ever shown.
     */
    private ViewGroup actionContainer;

    private void importSelected() {
        // Nothing selected while hosts are available: ask the user to pick some first.
        if (adapter.getSelectedCount() > 0 || items.isEmpty()) {
            // When items is empty no positions are selected, so this call just finishes the
            // activity.
            finishWithSelection();
        } else {
            Toast.makeText(getActivity(), R.string.save_iaas_instances_empty_list, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateActionButton() {
        int coutSelected = adapter.getSelectedCount();
        // With no selection the button is removed entirely rather than disabled.
        if (coutSelected == 0) {
            if (actionContainer != null) {
                actionContainer.removeAllViews();
            }
            return;
        }
        // The button layout is inflated anew on every change and replaces the previous one, so its
        // label tracks the count, e.g. 1 gives "add 1 instance" and 3 gives "add 3 instances".
        if (actionContainer != null) {
            final LayoutInflater inflater = LayoutInflater.from(actionContainer.getContext());
            actionContainer.removeAllViews();
            actionView = (ViewGroup) inflater.inflate(R.layout.aws_add_action_layout, actionContainer, true);
            importButton = (Button) actionView.findViewById(R.id.import_button);
            importButton.setOnClickListener(view -> importSelected());
            final String buttonText = coutSelected == 1 ? String.format(Locale.ENGLISH, "add %d instance", coutSelected) : String.format(Locale.ENGLISH, "add %d instances", coutSelected);
            importButton.setText(buttonText);
        }
    }

    private void findActionContainer(View view) {
        actionContainer = (ViewGroup) view.findViewById(R.id.import_action_container);
    }

    private void finishWithSelection() {
        final List<CloudHost> chosen = new ArrayList<>();
        // Selected positions index into items, not hosts; clicks come only from host cards and
        // selectEligible skips headers, so each position refers to a host entry.
        for (int position : adapter.getSelectedPositions()) {
            chosen.add(items.get(position).host);
        }
        // With nothing chosen no import happens and the activity finishes without a result being
        // set here.
        if (!chosen.isEmpty()) {
            CloudHostImporter.importHosts(selectedGroup, selectedTags, chosen);
            // One host uses the singular string as is; otherwise the plural pattern is formatted
            // with the count, e.g. 4 hosts fill it with 4.
            String message = chosen.size() == 1 ? getString(getSingularRes()) :
                    String.format(getString(getSelectedPluralRes()), chosen.size());
            final Intent data = new Intent();
            data.putExtra("message", message);
            getActivity().setResult(RESULT_OK, data);
        }
        getActivity().finish();
    }

    /**
     * Called from onCreateView once the content frame holds the recycler layout, because it looks
     * up recycler_view and import_action_container inside that view. The adapter wraps the items
     * list itself, so later rebuilds reach the grid without a new adapter.
     */
    void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        final int horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        final int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(horizontalSpacing, verticalSpacing));
        int padding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        recyclerView.setPadding(padding, padding, padding, padding);
        adapter = new HostsAdapter(items, this);
        layoutHelper.attach(getActivity(), recyclerView);
        final DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);
        findActionContainer(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column controller is detached and attached again so it is bound to the activity
        // under the new configuration.
        layoutHelper.detach();
        layoutHelper.attach(getActivity(), recyclerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which supplies the select-all item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(getMenuRes(), menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.grid_view_layout, container, false);
        FrameLayout contentFrame = (FrameLayout) contentView.findViewById(R.id.content_frame);
        View recyclerFragment = inflater.inflate(R.layout.cloud_items_recycler_fragment, contentFrame);
        ViewGroup emptyView = (ViewGroup) recyclerFragment.findViewById(R.id.empty_view_container);
        // A subclass can return 0 from getEmptyLayoutRes to skip inflating and binding the empty
        // hint.
        if (getEmptyLayoutRes() != 0 && emptyView != null) {
            View emptyViewContainer = inflater.inflate(getEmptyLayoutRes(), emptyView);
            emptyStateHelper.bindViews(emptyViewContainer);
            emptyStateHelper.setEmptyHintTextRes(R.string.no_available_instances);
        }
        initViews(contentView);
        getArguments().getString("group_chosen_label");
        getArguments().getString("tags_chosen_label");
        getArguments().getInt("count_of_tags");
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Paired with the attach in initViews, so each created view is attached once and detached
        // once.
        layoutHelper.detach();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.select_all) {
            // Acts as a toggle: when the selected count equals the number of hosts everything is
            // cleared, otherwise every host is selected. E.g. 3 hosts in 2 groups give 5 items;
            // selectEligible selects 3 positions, which equals hosts.size(), so the next tap
            // deselects.
            if (hosts.size() == adapter.getSelectedCount()) {
                deselectAll();
            } else {
                selectEligible();
            }
            // Refreshed here because select-all does not pass through onItemClick.
            updateActionButton();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, which also clears any selection; hosts given to setHosts before
        // this point are the ones shown.
        rebuildItems();
    }

    protected void deselectAll() {
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    protected void selectEligible() {
        adapter.clearSelection();
        // clearSelection first makes toggleSelection act as select for each host row; header rows
        // are skipped.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemType() == HostsAdapter.HostItem.TYPE_ITEM) {
                adapter.toggleSelection(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    void rebuildItems() {
        // Labels that already have a header, so each label gets at most one.
        final HashSet<String> shownParents = new HashSet<>();
        adapter.clearSelection();
        items.clear();
        for (CloudHost h : hosts) {
            String parentLabel = h.getGroupLabel();
            // Insert a header before the first host of each group.
            if (!TextUtils.isEmpty(parentLabel) && !shownParents.contains(parentLabel)) {
                // Hosts are not reordered: A(g1), B(g2), C(g1) yield [g1, A, g2, B, C], so C
                // follows the g2 header; a host with an empty label gets no header.
                items.add(new HostsAdapter.HostItem(parentLabel));
                shownParents.add(parentLabel);
            }
            items.add(new HostsAdapter.HostItem(h));
        }
        adapter.notifyDataSetChanged();
        // The hint shows only when there are no hosts, since a header is never added without a
        // host.
        emptyStateHelper.updateVisibility(items.size() == 0, null);
    }

    @Override
    public boolean onItemLongClick(int itemPosition, PathSelectionListener listener) {
        // A long press carries no touch point and takes the same path as a tap.
        return onItemContextClick(itemPosition, null, listener);
    }

    /**
     * Copies into the existing list, so later changes to the caller's list do not affect the
     * import.
     */
    public void setTags(List<TagDBModel> tags) {
        selectedTags.clear();
        selectedTags.addAll(tags);
    }

    /**
     * Replaces the hosts without refreshing the grid; the change appears at the next onResume via
     * rebuildItems.
     */
    public void setHosts(List<CloudHost> chosen) {
        hosts.clear();
        hosts.addAll(chosen);
    }

    public void setGroup(GroupDBModel g) {
        selectedGroup = g;
    }

    @Override
    public void onItemClick(int itemPosition, PathSelectionListener listener) {
        // Set before toggling so the flip callback below receives this duration.
        adapter.setAnimationDuration(300L);
        adapter.toggleSelection(itemPosition);
        // Reports the new selection state, so the card flips to the checker when selected and back
        // when deselected.
        listener.onPathChanged(adapter.isSelected(itemPosition), adapter.getAnimationDuration());
        updateActionButton();
    }

    @Override
    public boolean onItemContextClick(int itemPosition, Point point, PathSelectionListener listener) {
        // Returning true marks the long press as consumed.
        onItemClick(itemPosition, listener);
        return true;
    }

    @Override
    public int getCount() {
        // Supplies a string resource id to CountProvider callers.
        return R.string.cloud_choose_hosts;
    }

    protected abstract int getSingularRes();
    protected abstract int getSelectedPluralRes();

    /**
     * Subclasses may override; returning 0 disables the empty hint in onCreateView.
     */
    int getEmptyLayoutRes() {
        return R.layout.cloud_items_empty_layout;
    }

    public int getMenuRes() {
        return R.menu.cloud_host_chooser_menu;
    }
}
