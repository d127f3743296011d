/*
 * Bare RecyclerView holder that wraps a given item view and binds no data.
 */
package com.server.auditor.ssh.client.shortcuts;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PlaceholderViewHolder extends RecyclerView.ViewHolder {

    public PlaceholderViewHolder(View itemView) {
        super(itemView);
    }
}
