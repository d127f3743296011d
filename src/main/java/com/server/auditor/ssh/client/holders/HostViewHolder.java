/*
 * Fills a host row with the title (search matches highlighted), an OS icon and a formatted footer
 * that is hidden when empty. When showActiveState is false, it also scans the live terminal
 * connections for this host. That pass switches the icon and footer to an active look, shows a
 * progress bar for sessions not yet connected, and shows a tappable count that opens a connection
 * menu. The search terms persist across binds, so setSearchTerms must be called before bind for
 * them to apply.
 */
package com.server.auditor.ssh.client.holders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.IdResources;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment.SelectionMode;
import com.server.auditor.ssh.client.fragments.hostngroups.ConnectionMenuListener;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItem;
import com.server.auditor.ssh.client.fragments.hostngroups.y0.DragMarker;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.session.store.ConnectionHolder;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.SpannableUtils;
import com.server.auditor.ssh.client.utils.connection.FooterFormatter;

import app.terminal.session.base.BaseSession;

import java.util.Arrays;
import java.util.Iterator;

public final class HostViewHolder extends CheckableViewHolder<HostItem> implements DragMarker {
    private FooterFormatter footerFormatter;
    private boolean showActiveState;
    /**
     * Starts as an empty array, so no highlighting happens until setSearchTerms is called;
     * bindContent reads its length, so null must not be stored.
     */
    private String[] searchTerms;
    private SelectionMode selectionMode;

    public HostViewHolder(View itemView,
                          GroupItemListener onItemInteractListener,
                          SelectionMode selectionMode, boolean showActiveState) {
        super(itemView, onItemInteractListener);
        this.selectionMode = selectionMode;
        this.showActiveState = showActiveState;
        this.footerFormatter = new FooterFormatter();
        this.searchTerms = new String[0];
    }

    public final void setSearchTerms(String[] searchTerms) {
        // Stores the caller's array itself; bindContent hands the footer formatter a copy of it.
        this.searchTerms = searchTerms;
    }

    @Override
    protected void bindContent(HostItem item, boolean active) {
        View itemView = this.itemView;
        Context context = itemView.getContext();
        Host host = item.getHost();
        SpannableStringBuilder spannable = new SpannableStringBuilder(host.getHeaderText());
        if (this.searchTerms.length != 0) {
            spannable = SpannableUtils.highlightMatches(this.searchTerms, spannable);
        }
        View itemView1 = this.itemView;
        TextView headerText = itemView1.findViewById(IdResources.header_text);
        headerText.setText(spannable);
        View itemView2 = this.itemView;
        ((AppCompatImageView) itemView2.findViewById(IdResources.imageView)).setImageDrawable(OsIconFactory.getIconProvider(host.getOsModelType()).getConnectedDrawable(context));
        SpannableStringBuilder footer = this.footerFormatter.format(host, Arrays.copyOf(this.searchTerms, this.searchTerms.length));
        View itemView3 = this.itemView;
        TextView footerText = itemView3.findViewById(IdResources.footer_text);
        footerText.setText(footer);
        // An empty footer is hidden with GONE so the title row can take up the space.
        if (TextUtils.isEmpty(footer)) {
            itemView3 = this.itemView;
            footerText = itemView3.findViewById(IdResources.footer_text);
            footerText.setVisibility(View.GONE);
        } else {
            itemView3 = this.itemView;
            footerText = itemView3.findViewById(IdResources.footer_text);
            footerText.setVisibility(View.VISIBLE);
        }

        // The active-state pass runs only when showActiveState is false. It runs after the footer
        // is set, because it may overwrite the footer text.
        if (!this.showActiveState) {
            this.updateActiveConnections(host);
        }
    }

    /**
     * Resets the progress bar and icon first because the holder is recycled, then counts
     * connections whose host id equals this host's id. For example, two matching connections, one
     * still connecting, give a count of 2, the connected icon, the active footer text, a visible
     * progress bar and the label "2" followed by the arrow image.
     */
    private void updateActiveConnections(Host host) {
        View itemView = this.itemView;
        Context context = itemView.getContext();
        itemView = this.itemView;
        ProgressBar progressView = itemView.findViewById(IdResources.gridProgressView);
        progressView.setVisibility(View.GONE);
        itemView = this.itemView;
        AppCompatImageView imageView = itemView.findViewById(IdResources.imageView);
        imageView.setImageDrawable(OsIconFactory.getIconProvider(host.getOsModelType()).getDrawable(context));
        int count = 0;
        SessionManager sessionManager = SessionManager.getInstance();
        Iterator iterator = sessionManager.getActiveTerminalConnection().iterator();

        // The nested do-while loops skip connections with a null host id or another host's id; the
        // outer loop ends only through the return once the iterator is exhausted.
        while (true) {
            ActiveConnection temp;
            do {
                do {
                    if (!iterator.hasNext()) {
                        if (count > 0) {
                            itemView = this.itemView;
                            imageView = itemView.findViewById(IdResources.imageView);
                            imageView.setImageDrawable(OsIconFactory.getIconProvider(host.getOsModelType()).getConnectedDrawable(context));
                            itemView = this.itemView;
                            AppCompatTextView footerText = (AppCompatTextView) itemView.findViewById(IdResources.footer_text);
                            // The active label replaces the formatted footer set in bindContent;
                            // the footer's visibility is left as bindContent chose it.
                            footerText.setText(R.string.active);
                        }

                        // In SFTP selection mode the count and its menu are never shown; INVISIBLE
                        // keeps the layout width steady.
                        if (count != 0 && this.selectionMode != SelectionMode.SFTP) {
                            String countText = String.valueOf(count);
                            // the extra character is replaced by the drop-down arrow image
                            SpannableString spanString = new SpannableString(countText + "a");
                            itemView = this.itemView;
                            Drawable image = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_arrow_drop_down_black_24dp);

                            // The bounds start 10 pixels down and end at the intrinsic height, so
                            // the drawn box is 10 pixels shorter than the image.
                            image.setBounds(0, 10, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                            // The span covers only the placeholder character, at index
                            // countText.length(); for example, with "3a" the span covers index 1.
                            spanString.setSpan(new ImageSpan(image), countText.length(), countText.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            itemView = this.itemView;
                            AppCompatTextView infoView = (AppCompatTextView) itemView.findViewById(IdResources.additional_clickable_info);
                            infoView.setText(spanString);
                            itemView = this.itemView;
                            infoView = (AppCompatTextView) itemView.findViewById(IdResources.additional_clickable_info);
                            infoView.setVisibility(View.VISIBLE);
                            itemView = this.itemView;
                            ((AppCompatTextView) itemView.findViewById(IdResources.additional_clickable_info)).setOnClickListener(new ConnectionMenuListener(host));
                        } else {
                            // This branch also clears a count label left from an earlier bind of
                            // this recycled holder.
                            itemView = this.itemView;
                            AppCompatTextView infoView = (AppCompatTextView) itemView.findViewById(IdResources.additional_clickable_info);
                            infoView.setVisibility(View.INVISIBLE);
                        }

                        return;
                    }

                    // The iterator is untyped, so each element is cast to ActiveConnection.
                    temp = (ActiveConnection) iterator.next();
                } while (temp.getHostId() == null);
            } while (temp.getHostId().longValue() != host.getId());

            ++count;
            // The connection id is narrowed to int to look up its session holder.
            ConnectionHolder terminalConnectionSessionHolder = SessionManager.getInstance().getTerminalConnectionHolder((int) temp.getId());
            // The progress bar is shown for a matching connection whose holder exists but whose
            // session is missing or not connected. A connected session skips it, and a missing
            // holder shows nothing. Nothing in the loop hides it again, so a single pending
            // session keeps it visible.
            if (terminalConnectionSessionHolder != null) {
                if (terminalConnectionSessionHolder.getSession() != null) {
                    BaseSession session = terminalConnectionSessionHolder.getSession();
                    if (session.isConnected()) {
                        continue;
                    }
                }

                itemView = this.itemView;
                progressView = itemView.findViewById(IdResources.gridProgressView);
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }
}
