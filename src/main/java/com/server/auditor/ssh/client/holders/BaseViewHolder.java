/*
 * Base for RecyclerView holders; each subclass implements bind to fill its row from an item of
 * type T and a selection flag.
 */
package com.server.auditor.ssh.client.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

abstract public class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    abstract public void bind(T t, boolean active);
}
