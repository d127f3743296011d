/*
 * Embeds a host picker that toggles on click. attachTo inflates its layout into a container, and
 * each click either shows a HostPickerFragment, set up for the port-forwarding list, in the
 * container id or pops it off the back stack. Choosing a host closes the picker and forwards the
 * host to the caller's listener. setHosts passes a host list straight to the fragment.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.z0;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment;
import com.server.auditor.ssh.client.models.Host;

import java.util.List;

public final class ChainingHostPicker {
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private HostPickerFragment.HostSelectListener listener;

    /**
     * One fragment instance is reused for every show, so hosts set through setHosts remain after
     * the picker is closed and reopened.
     */
    private HostPickerFragment pickerFragment = new HostPickerFragment();

    public ChainingHostPicker(Context context, FragmentManager fragmentManager,
                              int containerId, HostPickerFragment.HostSelectListener listener) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.listener = listener;

        pickerFragment.setType(BucketListFragment.ListType.PortForwarding);
        pickerFragment.setCurrentGroupId(null);
        pickerFragment.setListener(host -> {
            // The picker is popped before the caller is notified, so the caller runs with the
            // previous fragment already restored.
            hidePicker();
            this.listener.onHostSelected(host);
        });
    }

    private void showPicker() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, pickerFragment);
        // Recording the replace on the back stack is what lets hidePicker undo it with
        // popBackStack.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private boolean hidePicker() {
        if (isPickerShown()) {
            fragmentManager.popBackStack();
            return true;
        } else {
            return false;
        }
    }

    public void attachTo(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.chaining_host_picker, container);

        container.setOnClickListener(v1 -> {
            if (isPickerShown()) {
                hidePicker();
            } else {
                showPicker();
            }
        });
    }

    private boolean isPickerShown() {
        // Any HostPickerFragment in the container counts as shown, not only this instance.
        return fragmentManager.findFragmentById(containerId) instanceof HostPickerFragment;
    }

    public void setHosts(List<Host> hosts)  {
        pickerFragment.setHosts(hosts);
    }
}
