/*
 * A BucketListFragment variant used only to choose a host: tapping a group descends into it, and
 * tapping a host hands that host to a HostSelectListener. Touches, context clicks and action-mode
 * callbacks all return false, so the list offers no selection mode or context actions. The
 * listener comes from newInstance or setListener. It must be set before a host is tapped or
 * notifyHostSelected is called, because both call it directly.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.z0;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItem;
import com.server.auditor.ssh.client.fragments.hostngroups.ListItemType;
import com.server.auditor.ssh.client.fragments.hostngroups.PathContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;

public class HostPickerFragment extends BucketListFragment {

    private HostSelectListener listener;

    public static HostPickerFragment newInstance(HostSelectListener hostListener) {

        HostPickerFragment fragment = new HostPickerFragment();
        fragment.listener = hostListener;

        return fragment;
    }

    public boolean onItemTouch(int position, PathSelectionListener s) {
        return false;
    }

    @Override
    public boolean onItemContextClick(int position, Point point, PathSelectionListener s) {
        return false;
    }

    @Override
    public void onItemClick(int position, PathSelectionListener pathListener) {
        // items and selectedEntry are inherited list state. Items of any view type other than
        // group or host are ignored.
        PathContainer pathContainer = items.get(position);
        if (pathContainer.getViewType() == ListItemType.Companion.getGroupViewType()) {
            GroupContainer groupContainer = (GroupContainer) pathContainer;
            // Navigation here only changes the current group id; the inherited list reacts to that
            // change.
            setCurrentGroupId(groupContainer.getGroup().getIdInDatabase());
        } else
        if (pathContainer.getViewType() == ListItemType.Companion.getHostViewType()) {
            // Clears any inherited selection before the host is passed out of the picker.
            selectedEntry = null;
            HostItem hostItem = (HostItem) pathContainer;
            // The Host object passed to patchHost is the same one delivered to the listener.
            SshHostConfigMerger.patchHost(hostItem.getHost());
            listener.onHostSelected(hostItem.getHost());
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_host;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment contribute to the options menu; the pager turns this on and off per
        // page.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onSelectionCleared() {
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    public void setListener(HostSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Lets code outside the list deliver a host through the same listener that a tap would use.
     */
    public void notifyHostSelected(Host host) {
        listener.onHostSelected(host);
    }

    public interface HostSelectListener {
        void onHostSelected(Host host);
    }

    /**
     * Used by the pager fragment to receive S3 bucket choices from its second page.
     */
    public interface BucketSelectListener {
        void onBucketSelected(HostBucketWrapper host);
    }
}
