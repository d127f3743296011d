/*
 * Shows one grid card per host during a port knocking run. Each card is backed by a
 * PortKnockingHostEntry that the run screen updates as knocking starts, progresses, completes or
 * fails. The view holder turns each entry's running and finished flags into three looks: in
 * progress with a Cancel action and a knock counter, success with a Connect action, or error with
 * the action hidden. Taps on the action text go to the GroupItemListener by adapter position.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.holders.BaseViewHolder;
import com.server.auditor.ssh.client.holders.ItemViewHolder;
import com.server.auditor.ssh.client.utils.connection.IconLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlinx.coroutines.Job;

public class PortKnockingHostsAdapter extends BaseRecyclerAdapter<BaseViewHolder<PortKnockingHostsAdapter.PortKnockingHostEntry>> {
    /**
     * The constructor replaces this with the caller's list reference. The caller's changes to that
     * list therefore show up here once it calls a notify method.
     */
    private List<PortKnockingHostEntry> hostEntries = new ArrayList<>();
    private View emptyView;
    private GroupItemListener listener;
    private IconLoader iconLoader;

    PortKnockingHostsAdapter(List<PortKnockingHostEntry> hostEntries, GroupItemListener listener) {
        this.hostEntries = hostEntries;
        this.listener = listener;
        // Stable ids come from the host id in getItemId, so RecyclerView can keep each card tied
        // to the same host across notifyDataSetChanged.
        setHasStableIds(true);
    }

    private void updateEmptyView() {
        // With no empty view there is nothing to show or hide.
        if (emptyView == null) {
            return;
        }

        if (getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<PortKnockingHostEntry> holder, int position) {
        holder.bind(hostEntries.get(position), isSelected(position));
    }

    @Override
    public int getItemViewType(int position) {
        // getId is 0 for every entry, so all rows share one view type and onCreateViewHolder does
        // not need viewType.
        return hostEntries.get(position).getId();
    }

    @Override
    public long getItemId(int position) {
        return hostEntries.get(position).host.getId();
    }

    @Override
    public BaseViewHolder<PortKnockingHostsAdapter.PortKnockingHostEntry> onCreateViewHolder(ViewGroup parent, int viewType) {
        updateEmptyView();
        if (iconLoader == null) {
            iconLoader = new IconLoader();
        }
        LinearLayout view =
                (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.port_knocking_hosts_recycler_item, parent, false);
        return new PortKnockingHostViewHolder(
                view,
                listener);
    }

    @Override
    public int getItemCount() {
        return hostEntries.size();
    }

    /**
     * Mutable run state for one host. A new entry is neither running nor finished, and the holder
     * draws that as the error state until the first callback changes it. Not running with finished
     * true means success. Not running with finished false means failure or cancellation. The job
     * is kept so that a running knock can be cancelled.
     */
    public static class PortKnockingHostEntry {
        public Host host;
        private boolean running = false;
        private boolean finished = false;
        private Job job = null;
        /**
         * The knocked and total counts are shown only while the entry is running, as "Knocked k
         * from n".
         */
        private int knockedCount = 0;
        private int totalCount = 0;

        public PortKnockingHostEntry(Host host) {
            this.host = host;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PortKnockingHostEntry))
                return false;

            PortKnockingHostEntry entry = (PortKnockingHostEntry) obj;
            return super.equals(obj) && getId() == entry.getId() && (host != null && host.equals(entry.host));
        }


        /**
         * Always 0, and it is used as the row view type.
         */
        public int getId() {
            return 0;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isFinished() {
            return finished;
        }

        public Job getJob() {
            return job;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public void setJob(Job job) {
            this.job = job;
        }

        public void setKnockedCount(int knockedCount) {
            this.knockedCount = knockedCount;
        }
    }

    private static class PortKnockingHostViewHolder extends ItemViewHolder<PortKnockingHostEntry> {
        TextView actionText;
        View clickableLayout;
        View gridProgressView;

        View progressView2;
        View exitStatusView;

        PortKnockingHostViewHolder(
                View itemView,
                GroupItemListener listener
        ) {
            super(
                    itemView,
                    listener
            );
            clickableLayout = itemView.findViewById(R.id.clickable_layout);
            // Leaves the card body with no click handler, so taps are handled only through the
            // action text below.
            clickableLayout.setOnClickListener(null);
            IconLoader iconLoader = new IconLoader();
            actionText = itemView.findViewById(R.id.additional_clickable_info);
            gridProgressView = itemView.findViewById(R.id.gridProgressView);
            progressView2 = itemView.findViewById(R.id.progress);
            exitStatusView = itemView.findViewById(R.id.exit_status);
            actionText.setOnClickListener((view) -> {
                // The position is read at tap time because the holder may have been rebound since
                // it was created. A tap during a pending layout gives NO_POSITION and is ignored.
                // The listener receives null for the path selection argument.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position, null);
                }
            });
        }

        @Override
        protected void bindContent(PortKnockingHostEntry multiple, boolean isSelected) {
            Context context = itemView.getContext();
            Host host = multiple.host;
            SpannableStringBuilder title = new SpannableStringBuilder(host.getHeaderText());
            getHeaderText().setText(title);
            getIconImage().setImageDrawable(OsIconFactory.getIconProvider(host.getOsModelType()).getConnectedDrawable(context));
            // Every branch below overwrites this footer.
            getFooterText().setText(host.getHeaderText());
            gridProgressView.setVisibility(View.VISIBLE);
            if (multiple.running) {
                progressView2.setVisibility(View.VISIBLE);
                actionText.setText(actionText.getContext().getText(R.string.cancel).toString().toUpperCase());
                actionText.setVisibility(View.VISIBLE);
                getFooterText().setText(String.format(Locale.ENGLISH, "Knocked %d from %d", multiple.knockedCount, multiple.totalCount));
                // INVISIBLE, unlike GONE, keeps the space of the status circle reserved, so the
                // card does not shift when the run ends.
                exitStatusView.setVisibility(View.INVISIBLE);
            } else {
                getIconImage().setImageDrawable(OsIconFactory.getIconProvider(host.getOsModelType()).getDrawable(context));
                progressView2.setVisibility(View.GONE);
                if (multiple.finished) {
                    actionText.setText(actionText.getContext().getText(R.string.connect).toString().toUpperCase());
                    getFooterText().setText(R.string.port_knocking_success_state);
                    actionText.setVisibility(View.VISIBLE);
                    exitStatusView.setBackgroundResource(R.drawable.snippet_success_exit_code_circle);
                    exitStatusView.setVisibility(View.VISIBLE);
                } else {    // not running and finished with an error
                    actionText.setText("");
                    getFooterText().setText(R.string.port_knocking_error_state);
                    // Hidden with INVISIBLE so that the empty action still keeps its place in the
                    // layout.
                    actionText.setVisibility(View.INVISIBLE);
                    exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    exitStatusView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
