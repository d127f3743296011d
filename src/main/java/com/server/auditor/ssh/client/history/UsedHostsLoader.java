package com.server.auditor.ssh.client.history;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Background loader for connection history, newest first.
 */
public class UsedHostsLoader extends AsyncTaskLoader<List<UsedHost>> {


    public UsedHostsLoader(Context context) {
        super(context);
    }

    @Override
    public List<UsedHost> loadInBackground() {
        // Deleted history items are excluded before sorting.
        List<UsedHost> hosts = HistoryUtils.toUsedHosts(AdapterRegistry.getInstance().getHistoryApiAdapter().getItemListWhichNotDeleted());

        // Sort the hosts in descending order, so most recent are on top of the list
        Collections.sort(hosts, new Comparator<UsedHost>() {
            @Override
            public int compare(UsedHost o1, UsedHost o2) {
                // Compares createdAt as strings, so order is chronological only while timestamps
                // share one lexically sortable format; a null date on either side becomes "null".
                return String.valueOf(o2.getCreatedAt()).compareTo(String.valueOf(o1.getCreatedAt()));
            }
        });

        return hosts;
    }
}
