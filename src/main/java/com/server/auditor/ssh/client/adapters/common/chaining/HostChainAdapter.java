/*
 * Feeds a RecyclerView with a list of hosts, each row showing an icon chosen by the host's OS
 * model type and the host's header text. The adapter owns its list: callers change it through
 * replaceHosts, addHost or clearHosts, and onBindViewHolder reads it by position.
 */
package com.server.auditor.ssh.client.adapters.common.chaining;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class HostChainAdapter extends RecyclerView.Adapter<HostChainAdapter.HostViewHolder> {
    private Context context;
    /**
     * Owned list of rows; replaceHosts copies entries into it rather than keeping the caller's
     * list.
     */
    private List<Host> hosts = new ArrayList<>();

    public HostChainAdapter(Context context) {
        this.context = context;
    }

    public void replaceHosts(List<Host> hosts) {
        this.hosts.clear();
        this.hosts.addAll(hosts);
    }

    public void clearHosts() {
        // The size is read before clearing so the removal notice covers the old rows, e.g. 4 hosts
        // gives notifyItemRangeRemoved(0, 4).
        int itemsToClear = this.hosts.size();
        this.hosts.clear();
        notifyItemRangeRemoved(0, itemsToClear);
    }

    public void addHost(Host host) {
        // New hosts go to the front, so the latest added shows on top; every row shifts, hence the
        // full refresh.
        hosts.add(0, host);
        notifyDataSetChanged();
    }

    @Override
    public HostChainAdapter.HostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chaining_hosts_list_item, parent, false);
        return new HostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HostChainAdapter.HostViewHolder holder, int position) {
        Host host = hosts.get(position);
        Drawable hostImageDrawable = OsIconFactory.getIconProvider(host.getOsModelType()).getDrawable(context);
        holder.hostImageView.setImageDrawable(hostImageDrawable);
        holder.hostTextView.setText(host.getHeaderText());
    }

    @Override
    public int getItemCount() {
        return hosts.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so a row's id changes whenever a host is inserted in front of
        // it.
        return position;
    }

    public class HostViewHolder extends RecyclerView.ViewHolder {
        public ImageView hostImageView;
        public TextView hostTextView;
        public HostViewHolder(View itemView) {
            super(itemView);
            hostImageView = itemView.findViewById(R.id.hostImageView);
            hostTextView = itemView.findViewById(R.id.hostTextView);
        }
    }
}
