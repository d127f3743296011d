/*
 * Spinner adapter for hosts that fills the shared card holder with the host's subtitle on top, its
 * title below, and an active-host icon.
 */
package com.server.auditor.ssh.client.adapters.spinner;

import android.content.Context;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.holders.TagHolder;
import com.server.auditor.ssh.client.suggestion.item.HostItem;

public class HostSpinnerAdapter extends CardSpinnerAdapter<HostItem> {

    public HostSpinnerAdapter(Context context) {
        super(context);
    }

    @Override
    protected TagHolder bindHolder(int position, View view) {
        HostItem data = getItem(position);
        // The base call returns the view's existing holder, which is then filled in place.
        TagHolder holder = super.bindHolder(position, view);
        holder.headerText.setText(data.getSubtitle(null));
        holder.footerText.setText(data.getTitle());
        holder.iconImage.setImageResource(R.drawable.ic_host_active);
        return holder;
    }
}
