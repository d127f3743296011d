/*
 * Callback receiving a row's holder when its drag anchor is touched.
 */
package com.server.auditor.ssh.client.shortcuts;

import androidx.recyclerview.widget.RecyclerView;

interface OnDragStartListener {
    void onStartDrag(RecyclerView.ViewHolder holder);
}
