/*
 * Callback asking the owner to start dragging a RecyclerView row.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import androidx.recyclerview.widget.RecyclerView;

interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
