/*
 * Shows one known host's address and key, and lists the saved hosts whose address matches it.
 * newInstance puts the KnownHost into the arguments under "known_host_key", and onCreateView reads
 * it back and throws if it is absent. The address is normalised by a regular expression and
 * compared with every saved host. The matches fill both the hosts field and the adapter's items in
 * the same order, so a clicked position opens the right host. A BooleanFlag(false) event is posted
 * when the view is built and a BooleanFlag(true) when it is destroyed.
 */
package com.server.auditor.ssh.client.knownhosts;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItem;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItemsAdapter;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ui.BooleanFlag;
import com.server.auditor.ssh.client.ui.GridColumnController;
import com.server.auditor.ssh.client.ui.layout.ScrollBgLayoutFragment;
import com.server.auditor.ssh.client.utils.EventBusHolder;

import java.util.ArrayList;
import java.util.List;

public class KnownHostInfoFragment extends ScrollBgLayoutFragment implements CountProvider, GroupItemListener {

    /**
     * Attached to the recycler view in onCreateView and detached in onDestroyView.
     */
    protected GridColumnController recyclerHelper = new GridColumnController();
    /**
     * Matching saved hosts; positions line up with the adapter's items and are used by
     * onItemClick.
     */
    private List<Host> hosts = new ArrayList<>();

    public static KnownHostInfoFragment newInstance(KnownHost knownHost) {
        Bundle args = new Bundle();
        args.putParcelable("known_host_key", knownHost);

        KnownHostInfoFragment fragment = new KnownHostInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.known_host_info_fragment,
                container, false);

        // A fragment built without newInstance has no "known_host_key" entry, and this throws.
        KnownHost knownHost = getArguments().getParcelable("known_host_key");
        if (knownHost == null)
            throw new IllegalArgumentException("KnownHost may not be null");

        TextView titleForHost = (TextView) rootView.findViewById(R.id.editForTitleOfKnownHost);
        TextView keyForKnownHost = (TextView) rootView.findViewById(R.id.editForKnownHostKey);
        // Brackets are stripped only for display; the port text, if any, stays visible in the
        // title.
        titleForHost.setText(knownHost.getHost().replace("[", "").replace("]", ""));
        keyForKnownHost.setText(knownHost.getKey());

        // The brackets and any port are dropped, so "[example.org]:2222" compares as
        // "example.org" against saved hosts, and an IPv6 address is kept whole.
        String hostName = knownHost.getHost().replaceFirst("^\\[(.*)\\].*$|^([^:]*):[^:]*$", "$1$2");
        // For an unbracketed value with one colon such as "example.org:22", the second branch
        // keeps "example.org". A value with two or more colons and no brackets matches neither
        // branch and is compared unchanged. Every saved host is loaded and compared by exact,
        // case-sensitive string equality.
        List<Host> mHosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        // Cleared because onCreateView can run again on the same fragment instance, and the old
        // matches would otherwise repeat.
        hosts.clear();
        for (Host h : mHosts) {
            if (hostName.equals(h.getHost())){
                hosts.add(h);
                // The hosts section is made visible only when at least one saved host matches;
                // otherwise it keeps the layout's own visibility.
                rootView.findViewById(R.id.hostsLayout).setVisibility(View.VISIBLE);
            }
        }
        List<HostItem> items = new ArrayList<>();
        for (Host h : hosts) {
            items.add(new HostItem(h));
        }

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.known_hosts_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        HostItemsAdapter adapter = new HostItemsAdapter(items, this);
        recyclerView.setAdapter(adapter);
        recyclerHelper.attach(getActivity(), recyclerView);

        // Paired with the true flag posted in onDestroyView, so the two events bracket the life of
        // this view.
        EventBusHolder.getEventBus().post(new BooleanFlag(false));

        return wrapContent(rootView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerHelper.detach();
        EventBusHolder.getEventBus().post(new BooleanFlag(true));
    }

    /**
     * Returns the string resource id R.string.known_hosts_title, not a number of items.
     */
    @Override
    public int getCount() {
        return R.string.known_hosts_title;
    }

    /**
     * The position indexes hosts, which is valid because items was built from hosts in the same
     * order.
     */
    @Override
    public void onItemClick(int position, PathSelectionListener listener) {
        ((SshNavigationDrawerActivity) getActivity()).openHostFragment(hosts.get(position));
    }

    /**
     * Long clicks and context clicks on a matched host do nothing and report false.
     */
    @Override
    public boolean onItemLongClick(int position, PathSelectionListener listener) {
        return false;
    }

    @Override
    public boolean onItemContextClick(int position, Point clickPoint, PathSelectionListener listener) {
        return false;
    }
}
