/*
 * Holds one history row's title and selection checkbox. The constructor leaves both null;
 * HistoryCommandsAdapter assigns them right after inflating the row.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class CommandViewHolder extends RecyclerView.ViewHolder {

    public TextView title;
    CheckBox checkBox;

    CommandViewHolder(View itemView) {
        super(itemView);
    }
}
