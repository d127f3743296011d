/*
 * Looks up the header TextView once at construction and exposes it through getHeaderText, so
 * subclasses can fill it without searching again.
 */
package com.server.auditor.ssh.client.holders;

import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

abstract public class HeaderViewHolder<T> extends BaseViewHolder<T> {

    private TextView headerText;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        headerText = itemView.findViewById(R.id.header_text);
    }

    public TextView getHeaderText() {
        return headerText;
    }
}
