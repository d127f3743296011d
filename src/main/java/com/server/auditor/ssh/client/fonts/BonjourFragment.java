/*
 * Runs DNS-SD discovery only between onResume and onPause. Each service found becomes a row of the
 * list that ListSelectorFragment builds, so a tap passes its DiscoveredHostItem to the selection
 * listener. The hosts and titles lists are shared by position with that list: the adapter shows
 * titles and the click handler reads hosts, so both must grow together.
 */
package com.server.auditor.ssh.client.fonts;

import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.discovery.AbstractDiscoveryListener;
import com.server.auditor.ssh.client.discovery.NsdServiceDiscovery;
import com.server.auditor.ssh.client.suggestion.item.DiscoveredHostItem;
import com.server.auditor.ssh.client.suggestion.item.HostItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the hosts that announce themselves on the local network (DNS-SD) while the screen is
 * shown; picking one hands it to the host editor.
 */
public class BonjourFragment extends ListSelectorFragment<HostItem> {

    private final List<HostItem> hosts = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private NsdServiceDiscovery discovery;
    private ListView list;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built over the same two lists the discovery callback fills, so later
        // additions appear after notifyDataSetChanged without a new adapter.
        list = createList(inflater.getContext(), hosts, titles);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new discovery object is made on each resume, and onPause stops the one made here, so
        // onPause depends on onResume having run first.
        discovery = new NsdServiceDiscovery(requireActivity());
        discovery.startDiscovery(new AbstractDiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // The additions to both lists and the notify are posted to the list's thread as
                // one step, so the adapter never sees hosts and titles of different lengths.
                list.post(() -> {
                    hosts.add(new DiscoveredHostItem(serviceInfo, R.string.local_hosts));
                    titles.add(serviceInfo.getServiceName());
                    ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
                });
            }

            // This and the callbacks below are empty, so a lost service or a change in discovery
            // state leaves the rows as they are.
            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        });
    }

    @Override
    public void onPause() {
        discovery.stopDiscovery();
        super.onPause();
    }
}
