/*
 * Hosts a SnippetTargetsFragment in a child container and gives it the hosts, the snippet, the
 * selection listener and a button taken from a layout inflated here. The child reports the start
 * and end of its action mode back through onActionModeStart and onDismiss, which attach or clear
 * that button in the bottom action container. setItem, setHosts and setListener must run before
 * onViewCreated, because that is the only place their values are passed on to the targets
 * fragment.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.List;

public class DefaultHostsPickerFragment extends Fragment implements ActionModeCallbacks, CountProvider {

    /**
     * The item, the hosts and the listener are read only in onViewCreated, so setter calls made
     * after that do not reach the child fragment.
     */
    private SnippetItem item;
    private ViewGroup actionContainer;
    private ViewGroup buttonView;
    private List<SnippetHostDBModel> hosts;
    private SnippetEditFragment.HostsSelectionListener pickerListener;

    public void setItem(SnippetItem item) {
        this.item = item;
    }

    public void setHosts(List<SnippetHostDBModel> hosts) {
        this.hosts = hosts;
    }

    @Override
    public void onActionModeStart() {
        // The add is skipped when a view with the bottom_snippet_container id is already inside
        // the container, because adding a view that already has a parent throws
        // IllegalStateException.
        if (actionContainer.findViewById(R.id.bottom_snippet_container) == null) {
            actionContainer.addView(buttonView);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable
                                     ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.snippet_default_hosts_picker, container, false);
    }

    @Override
    public void onDismiss() {
        // This clears every child, the button included, so the next onActionModeStart finds the
        // container empty and can add the button again.
        actionContainer.removeAllViews();
        if (actionContainer.getChildCount() > 0) {
            actionContainer.removeView(buttonView);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionContainer = view.findViewById(R.id.port_knocking_action_container);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The container is passed only for layout params and the view is not attached, so the
        // button appears only once onActionModeStart adds it.
        buttonView = (ViewGroup) inflater.inflate(R.layout.button_set_default_hosts_layout, actionContainer, false);
        // After a configuration change, the child manager may already hold a targets fragment in
        // this container. Reusing it avoids stacking a second one, and the setters below are
        // applied whether the instance is restored or new.
        Fragment restored = getChildFragmentManager().findFragmentById(R.id.port_knocking_host_picker_container);
        SnippetTargetsFragment targetsFragment = restored instanceof SnippetTargetsFragment
                ? (SnippetTargetsFragment) restored : new SnippetTargetsFragment();
        targetsFragment.setType(BucketListFragment.ListType.PortKnocking);
        targetsFragment.setHostModels(hosts);
        if (item != null)
            targetsFragment.setSnippet(item);
        targetsFragment.setActionCallback(this);
        targetsFragment.setListener(pickerListener);
        targetsFragment.bindTargetsButton((Button) buttonView.findViewById(R.id.run_port_knocking));
        // Only a newly created fragment needs the add transaction, because a restored one is
        // already in the container.
        if (targetsFragment != restored) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.port_knocking_host_picker_container, targetsFragment);
            fragmentTransaction.commit();
        }
    }

    public void setListener(SnippetEditFragment.HostsSelectionListener listener) {
        pickerListener = listener;
    }

    @Override
    public int getCount() {
        // Returns a string resource id rather than a number of items.
        return R.string.choose_target;
    }
}
