/*
 * Binds a section header row by writing the HeaderItem's header into the header_text view, which
 * it looks up on every bind; the selection flag is ignored.
 */
package com.server.auditor.ssh.client.holders;

import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.IdResources;
import com.server.auditor.ssh.client.fragments.hostngroups.HeaderItem;

public final class TextViewHolder extends BaseViewHolder<HeaderItem> {
    public TextViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(HeaderItem item, boolean selected) {
        View itemView = this.itemView;
        TextView textView = itemView.findViewById(IdResources.header_text);
        textView.setText(item.getHeader());
    }
}
