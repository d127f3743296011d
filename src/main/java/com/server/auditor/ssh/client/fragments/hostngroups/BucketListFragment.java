package com.server.auditor.ssh.client.fragments.hostngroups;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.IdResources;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.holders.BaseViewHolder;
import com.server.auditor.ssh.client.holders.CheckableViewHolder;
import com.server.auditor.ssh.client.holders.HostViewHolder;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts screen: the groups and hosts inside the opened group (the top level when none). A tap
 * opens a group or connects to a host; a long press or context click edits it.
 */
public class BucketListFragment extends Fragment implements CountProvider, GroupItemListener {

    public enum SelectionMode {
        Default, SFTP
    }

    /**
     * What a picker chooses a host for; each needs an SSH connection.
     */
    public enum ListType {
        PortForwarding, SFTP, PortKnocking
    }

    protected final List<PathContainer> items = new ArrayList<>();
    protected final GroupDBAdapter groupDBAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();
    protected Long openedGroupId;
    protected PathContainer selectedEntry;
    protected RecyclerView recyclerView;

    private HostActionHandler hostActionHandler;
    private GroupSelectionHandler groupSelectionHandler;
    private ListType pickerType;
    private final List<Host> excludedHosts = new ArrayList<>();

    public void setHostActionHandler(HostActionHandler hostActionHandler) {
        this.hostActionHandler = hostActionHandler;
    }

    public void setGroupSelectionHandler(GroupSelectionHandler groupSelectionHandler) {
        this.groupSelectionHandler = groupSelectionHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new ItemsAdapter());
        setupActionButtons();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadGroup(openedGroupId);
        if (getActivity() != null) {
            getActivity().setTitle(getTitleResId());
        }
    }

    protected int getLayoutResId() {
        return R.layout.bucket_list_fragment;
    }

    protected void setupActionButtons() {
    }

    public int getTitleResId() {
        return R.string.hosts_title;
    }

    @Override
    public int getCount() {
        return R.string.hosts_title;
    }

    /**
     * Makes this list a picker: it then lists only the hosts that have SSH settings.
     */
    public void setType(ListType pickerType) {
        this.pickerType = pickerType;
    }

    /**
     * The hosts kept out of the list, such as those a chain already holds.
     */
    public void setHosts(List<Host> hosts) {
        excludedHosts.clear();
        excludedHosts.addAll(hosts);
    }

    public Long getCurrentGroupId() {
        return openedGroupId;
    }

    public void setCurrentGroupId(Long groupId) {
        reload(groupId);
    }

    /**
     * Opens the given group (null for the top level) once the list exists; before that it is only
     * remembered.
     */
    public void reload(Long groupId) {
        if (recyclerView == null) {
            openedGroupId = groupId;
        } else {
            loadGroup(groupId);
        }
    }

    /**
     * Fills the list with the groups, then the hosts, that the given group holds directly.
     */
    public void loadGroup(Long groupId) {
        openedGroupId = groupId;
        items.clear();
        List<GroupDBModel> groups = groupId == null
                ? groupDBAdapter.getItemList("parent_group_id IS NULL")
                : groupDBAdapter.getItemsListByGroupId(groupId);
        for (GroupDBModel group : filterGroups(groups, groupId)) {
            items.add(new GroupContainer(group));
        }
        for (Host host : getInitialHosts()) {
            GroupDBModel group = host.getGroup();
            if (groupId == null ? group == null : group != null && group.getIdInDatabase() == groupId) {
                items.add(new HostItem(host));
            }
        }
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Goes up to the parent of the opened group; false at the top level.
     */
    public boolean handleBackPressed() {
        if (openedGroupId == null) {
            return false;
        }
        GroupDBModel opened = groupDBAdapter.getItemByLocalId(openedGroupId);
        loadGroup(opened != null ? opened.getParentGroupId() : null);
        return true;
    }

    /**
     * Leaves out deleted groups (status 2).
     */
    protected List<GroupDBModel> filterGroups(List<GroupDBModel> groups, Long selectedGroupId) {
        List<GroupDBModel> result = new ArrayList<>();
        for (GroupDBModel group : groups) {
            if (group.getStatus() != 2) {
                result.add(group);
            }
        }
        return result;
    }

    protected List<Host> getInitialHosts() {
        return getHosts();
    }

    protected List<Host> getHosts() {
        List<Host> hosts = new ArrayList<>();
        for (Host host : AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
            if (!excludedHosts.contains(host) && (pickerType == null || host.getSshProperties() != null)) {
                hosts.add(host);
            }
        }
        return hosts;
    }

    @Override
    public void onItemClick(int position, PathSelectionListener pathSelectionListener) {
        PathContainer item = items.get(position);
        if (item instanceof GroupContainer) {
            loadGroup(((GroupContainer) item).getGroup().getIdInDatabase());
        } else if (hostActionHandler != null) {
            hostActionHandler.handleConnection(((HostItem) item).getHost());
        }
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener pathSelectionListener) {
        PathContainer item = items.get(position);
        if (item instanceof GroupContainer) {
            if (groupSelectionHandler == null) return false;
            groupSelectionHandler.onIdSelected(((GroupContainer) item).getGroup().getIdInDatabase());
        } else {
            if (hostActionHandler == null) return false;
            hostActionHandler.onIdSelected(((HostItem) item).getHost().getId());
        }
        return true;
    }

    @Override
    public boolean onItemContextClick(int position, Point point, PathSelectionListener pathSelectionListener) {
        return onItemLongClick(position, pathSelectionListener);
    }

    private class ItemsAdapter extends RecyclerView.Adapter<BaseViewHolder<PathContainer>> {

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public BaseViewHolder<PathContainer> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.host_item, parent, false);
            BaseViewHolder<?> holder = viewType == ListItemType.Companion.getHostViewType()
                    ? new HostViewHolder(view, BucketListFragment.this, SelectionMode.Default, false)
                    : new GroupViewHolder(view, BucketListFragment.this);
            return (BaseViewHolder<PathContainer>) holder;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder<PathContainer> holder, int position) {
            holder.bind(items.get(position), items.get(position).equals(selectedEntry));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * A group row: its title, and how many hosts it holds.
     */
    private static class GroupViewHolder extends CheckableViewHolder<GroupContainer> {

        GroupViewHolder(View itemView, GroupItemListener listener) {
            super(itemView, listener);
        }

        @Override
        protected void bindContent(GroupContainer item, boolean active) {
            GroupDBModel group = item.getGroup();
            ((TextView) itemView.findViewById(IdResources.header_text)).setText(group.getTitle());
            int count = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsCountWhichNotDeleted(group.getIdInDatabase());
            ((TextView) itemView.findViewById(IdResources.footer_text)).setText(
                    itemView.getResources().getQuantityString(R.plurals.hosts_count, count, count));
            itemView.findViewById(IdResources.gridProgressView).setVisibility(View.GONE);
            itemView.findViewById(IdResources.additional_clickable_info).setVisibility(View.INVISIBLE);
        }
    }
}
