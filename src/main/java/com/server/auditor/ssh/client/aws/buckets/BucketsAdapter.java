/*
 * Feeds a RecyclerView with a flat list of BucketItem rows, each shown either as a header or as an
 * S3 bucket row. The row kind comes from BucketItem.getViewType, which getItemViewType returns so
 * that onCreateViewHolder can inflate the matching layout and holder. onBindViewHolder then hands
 * the same item to that holder. Callers fill the list through getItems, and bucket rows pass their
 * interactions to the GroupItemListener given at construction.
 */
package com.server.auditor.ssh.client.aws.buckets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.IdResources;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.holders.BaseViewHolder;
import com.server.auditor.ssh.client.holders.HeaderViewHolder;
import com.server.auditor.ssh.client.holders.ItemViewHolder;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

import java.util.ArrayList;
import java.util.List;

public final class BucketsAdapter extends RecyclerView.Adapter<BaseViewHolder<BucketsAdapter.BucketItem>> {

    /**
     * Header rows use -1 and bucket rows use 1; onCreateViewHolder treats any value other than
     * TYPE_HEADER as a bucket row.
     */
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_ITEM = 1;

    /**
     * Created once and never replaced, so the reference returned by getItems stays valid for the
     * adapter's whole life.
     */
    private final List<BucketItem> items;
    /**
     * Handed to every BucketViewHolder; header holders do not receive it.
     */
    private final GroupItemListener interactListener;

    public BucketsAdapter(GroupItemListener interactListener) {
        this.interactListener = interactListener;
        this.items = new ArrayList<>();
    }

    @Override
    public BaseViewHolder<BucketItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder<BucketItem> holder;
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
            holder = new BucketHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.buckets_recycler_item, parent, false);
            holder = new BucketViewHolder(view, interactListener);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<BucketItem> holder, int position) {
        // Rows are always bound with activated set to false.
        holder.bind(items.get(position), false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Returns the live backing list, not a copy; edits made through it are not announced by this
     * adapter, so the caller has to call a notify method afterwards.
     */
    public List<BucketItem> getItems() {
        return items;
    }

    /**
     * One list row: a non-null wrapper makes it a bucket row, and a null wrapper makes it a header
     * that shows its title.
     */
    public static final class BucketItem {

        private String title;
        private HostBucketWrapper wrapper;

        public BucketItem(HostBucketWrapper wrapper ) {
            this.wrapper = wrapper;
        }

        public String getTitle() {
            return title;
        }

        public HostBucketWrapper getWrapper() {
            return wrapper;
        }

        // Items without a bucket wrapper are shown as headers.
        public int getViewType() {
            return wrapper != null ? TYPE_ITEM : TYPE_HEADER;
        }
    }

    public static final class BucketViewHolder extends ItemViewHolder<BucketItem> {

        public BucketViewHolder(View itemView, GroupItemListener interactListener) {
            super(itemView, interactListener);
        }

        @Override
        protected void bindContent(BucketItem bucketItem, boolean activated) {
            TextView headerText = itemView.findViewById(IdResources.header_text);
            // Walks item, wrapper, S3 connection and bucket, and sets the text to null as soon as
            // any link is null; a wrapper whose connection has no bucket gets an empty label
            // instead of an exception.
            headerText.setText(bucketItem == null || bucketItem.getWrapper() == null
                                        || bucketItem.getWrapper().getS3Connection() == null
                                        || bucketItem.getWrapper().getS3Connection().getBucket() == null
                                               ? null
                                               : bucketItem.getWrapper().getS3Connection().getBucket().getName());
        }

    }

    public static final class BucketHeaderViewHolder extends HeaderViewHolder<BucketItem> {

        public BucketHeaderViewHolder(View view) {
            super(view);
        }

        @Override
        public void bind(BucketItem item, boolean activated) {
            // A null item clears the header text instead of failing.
            getHeaderText().setText(item == null ? null : item.getTitle());
        }

    }

}
