/*
 * Drives a clickable host row. attachTo inflates the row into a container and finds its icon and
 * text views. A click opens a tabbed hosts-and-buckets pager for the SFTP list type, or a single
 * HostPickerFragment otherwise, in both cases by replacing the container id on the back stack.
 * When the fragment reports a host, the picker is popped, the caller's listener is notified, the
 * host is stored and the row is redrawn from it. attachTo must run before updateHostView, setIcon
 * or setLabel, because they use the views it finds.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.z0;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

public final class HostPickerView {

    private ImageView hostImageView;
    private TextView hostTextView;

    private final Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private BucketListFragment.ListType pickerType;
    private final HostPickerFragment.HostSelectListener listener;
    private final HostPickerFragment pickerFragment = new HostPickerFragment();

    private Host selectedHost;

    /**
     * The provider is used only for hosts with a non-zero id. setLabelProvider takes effect on the
     * next redraw.
     */
    private LabelProvider<Host> labelProvider = new AliasUserHostLabelProvider();

    public HostPickerView(Context context, FragmentManager fragmentManager, int containerId,
                          BucketListFragment.ListType pickerType,
                          HostPickerFragment.HostSelectListener listener) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.pickerType = pickerType;
        this.listener = listener;

        pickerFragment.setType(pickerType);
        pickerFragment.setCurrentGroupId(null);
        pickerFragment.setListener(host -> {
            // The order matters: the picker closes and the caller is told of the host before
            // selectedHost changes and the row redraws.
            hidePicker();
            this.listener.onHostSelected(host);
            this.selectedHost = host;
            updateHostView();
        });
    }

    private void showPicker() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, pickerFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showTabbedPicker() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Each click builds a new pager fragment with the no-argument constructor.
        transaction.replace(containerId, new HostPickerPagerFragment());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void updateHostView() {
        if (selectedHost != null) {
            // A zero id takes the else branch, which only sets a fixed image chosen by connection
            // type and leaves the text and icon visibility unchanged.
            if (selectedHost.getId() != 0) {
                hostImageView.setVisibility(View.VISIBLE);
                hostImageView.setImageDrawable(OsIconFactory
                        .getIconProvider(selectedHost.getOsModelType()).getDrawable(context));
                hostTextView.setText(labelProvider.label(selectedHost));
            } else {
                if (selectedHost.getType() == ConnectionType.none) {
                    hostImageView.setImageResource(R.drawable.ic_host_active);
                } else {
                    hostImageView.setImageResource(R.drawable.ic_new_circled_android_active);
                }
            }
        }
    }

    public void selectHost(Host host) {
        // Goes through the fragment's listener, so a host chosen in code follows the same path as
        // a tap. hidePicker simply returns false if no picker is on screen.
        pickerFragment.notifyHostSelected(host);
    }

    private boolean isPickerShown() {
        // The tabbed pager is not a HostPickerFragment, so it does not count as shown and
        // hidePicker leaves it in place.
        return fragmentManager.findFragmentById(containerId) instanceof HostPickerFragment;
    }

    public void attachTo(ViewGroup container) {
        // With a non-null root, inflate attaches the layout to the container and returns the
        // container, so the lookups below search the whole container.
        View v = LayoutInflater.from(context).inflate(R.layout.host_picker, container);

        hostImageView = (ImageView) v.findViewById(R.id.hostImageView);
        hostTextView = (TextView) v.findViewById(R.id.hostTextView);

        container.setOnClickListener(view -> {
            if (pickerType == BucketListFragment.ListType.SFTP) {
                showTabbedPicker();
            } else {
                showPicker();
            }
        });
    }

    public void setLabelProvider(LabelProvider<Host> labelProvider) {
        this.labelProvider = labelProvider;
    }

    public void setIcon(Drawable drawable) {
        hostImageView.setVisibility(View.VISIBLE);
        hostImageView.setImageDrawable(drawable);
    }

    public void setLabel(String label) {
        hostTextView.setText(label);
    }

    public boolean hidePicker() {
        if (isPickerShown()) {
            fragmentManager.popBackStack();
            return true;
        } else {
            return false;
        }
    }
}
