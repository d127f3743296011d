/*
 * Lets the user pick destinations for a port knocking item. It embeds a
 * PortKnockingTargetsFragment in a child container and gives it the item and the run button from
 * an inflated executor layout. That layout is shown in the bottom action container while the
 * child's action mode is active. setItem must be called before onViewCreated, since the item is
 * passed on only there, and getCount returns a string resource id rather than a number of items.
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
import com.server.auditor.ssh.client.models.PortKnockingItem;

public class PortKnockingPickerFragment extends Fragment implements ActionModeCallbacks, CountProvider {

    private PortKnockingItem item;
    private ViewGroup actionContainer;
    private ViewGroup executorView;

    public void setItem(PortKnockingItem item) {
        this.item = item;
    }

    @Override
    public void onActionModeStart() {
        if (actionContainer.findViewById(R.id.bottom_snippet_container) == null) {
            // The container is made visible before the add because onDismiss hides it with GONE
            // once it is empty.
            actionContainer.setVisibility(View.VISIBLE);
            actionContainer.addView(executorView);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable
                                     ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.port_knocking_picker, container, false);
    }

    @Override
    public void onDismiss() {
        // Removes the executor view along with any other child, which leaves the container empty
        // so that it is hidden below.
        actionContainer.removeAllViews();
        if (actionContainer.getChildCount() > 0) {
            actionContainer.removeView(executorView);
        }
        // An empty panel is set to GONE so that it takes no space under the picker.
        if (actionContainer.getChildCount() == 0) {
            actionContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionContainer = view.findViewById(R.id.port_knocking_action_container);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The container is passed only for layout params, and the view is attached later, when
        // action mode starts.
        executorView = (ViewGroup) inflater.inflate(R.layout.button_port_knocking_executor_layout, actionContainer, false);
        // A targets fragment restored after a configuration change is reused and reconfigured
        // rather than added a second time.
        Fragment restored = getChildFragmentManager().findFragmentById(R.id.port_knocking_host_picker_container);
        PortKnockingTargetsFragment targetsFragment = restored instanceof PortKnockingTargetsFragment
                ? (PortKnockingTargetsFragment) restored : new PortKnockingTargetsFragment();
        targetsFragment.setActionCallback(this);
        targetsFragment.setPortKnockingItem(item);
        targetsFragment.bindTargetsButton((Button) executorView.findViewById(R.id.run_port_knocking));
        // Only a new fragment needs adding, because a restored one already sits in the container.
        if (targetsFragment != restored) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.port_knocking_host_picker_container, targetsFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public int getCount() {
        return R.string.choose_destination;
    }
}
