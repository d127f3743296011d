/*
 * Binds the chooser's shared list of HostItem entries to a RecyclerView, showing each entry either
 * as a group header or as a selectable host card. getItemViewType reads each entry's type,
 * onCreateViewHolder picks the matching holder, and onBindViewHolder passes in the selection state
 * kept by BaseRecyclerAdapter. Host cards forward taps, long presses and icon taps to the
 * GroupItemListener together with a callback that flips the card's icon to a check mark and back.
 */
package com.server.auditor.ssh.client.iaas.base.chooser;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.utils.animations.FlipAnimation;

import java.util.List;

public class HostsAdapter extends BaseRecyclerAdapter<HostsAdapter.BaseViewHolder> {
    /**
     * The same list object the fragment rebuilds, so the adapter sees its changes after
     * notifyDataSetChanged.
     */
    private List<HostItem> items;
    private GroupItemListener listener;
    /**
     * Duration handed to the flip callback; the fragment sets it to 300 ms before each toggle.
     */
    private long animationDuration = 300;

    static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(HostItem item, boolean selected);
    }

    static class HeaderViewHolder extends BaseViewHolder {
        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.header_text);
        }

        @Override
        void bind(HostItem item, boolean selected) {
            headerText.setText(item.label);
        }
    }

    /**
     * Built through its constructors with either a label for a header or a host for a card, not
     * both.
     */
    static class HostItem {
        CloudHost host;
        String label;
        public int getItemType() {
            // The type depends only on the label: a non-empty label gives TYPE_LABEL (-1),
            // anything else TYPE_ITEM (0).
            if (!TextUtils.isEmpty(label)) {
                return -1;
            } else return TYPE_ITEM;
        }

        public HostItem(String label) {
            this.label = label;
        }

        public HostItem(CloudHost item) {
            this.host = item;
        }

        public static final int TYPE_LABEL = -1;
        public static final int TYPE_ITEM = 0;
    }

    static class ItemViewHolder extends BaseViewHolder {
        TextView headerText;
        TextView footerText;
        ImageView iconImage;
        View checkerView;

        public ItemViewHolder(View itemView, GroupItemListener listener) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.header_text);
            footerText = (TextView) itemView.findViewById(R.id.footer_text);
            iconImage = (ImageView) itemView.findViewById(R.id.icon_image);
            checkerView = itemView.findViewById(R.id.checkerImage);
            View flipIcon = itemView.findViewById(R.id.checkLayoutFlipAnimation);
            flipIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 (NO_POSITION) while the holder has no current
                    // position, so such taps are dropped.
                    final int itemPosition = getAdapterPosition();
                    if (listener != null && itemPosition != -1) {
                        // Icon taps go through onItemLongClick, which in the chooser fragment ends
                        // in the same selection toggle as a plain tap.
                        listener.onItemLongClick(itemPosition, createFlipCallback(iconImage, checkerView));
                    }
                }
            });
            View itemLayout = itemView.findViewById(R.id.clickable_layout);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int itemPosition = getAdapterPosition();
                    if (listener != null && itemPosition != -1) {
                        listener.onItemClick(itemPosition, createFlipCallback(iconImage, checkerView));
                    }
                }
            });
            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int itemPosition = getAdapterPosition();
                    if (listener != null && itemPosition != -1) {
                        // The listener's answer decides whether the long press is consumed.
                        return listener.onItemContextClick(itemPosition, null, createFlipCallback(iconImage, checkerView));
                    } else return false;
                }
            });
        }

        /**
         * Each call builds a fresh callback over this holder's icon and checker views, which the
         * listener runs with the new selection state.
         */
        PathSelectionListener createFlipCallback(final View fromView, final View toView) {
            return new PathSelectionListener() {
                @Override
                public void onPathChanged(boolean makeCurrentDirVisible, long animationDuration) {
                    FlipAnimation flipAnimation = new FlipAnimation(fromView, toView);
                    flipAnimation.setDuration(animationDuration);
                    // A false state plays the flip backwards, turning the checker back into the
                    // icon.
                    if (!makeCurrentDirVisible) {
                        flipAnimation.reverse();
                    }
                    ((ViewGroup) fromView.getParent()).startAnimation(flipAnimation);
                }
            };
        }

        @Override
        void bind(HostItem item, boolean selected) {
            Context context = itemView.getContext();
            CloudHost h = item.host;
            // The title falls back to the identifier when the display name is empty.
            String type = h.getDisplayName().isEmpty() ? h.getIdentifier() : h.getDisplayName();
            String ns = "";
            // Joins the detail strings with ", ", e.g. ["a", "b", "c"] gives "a, b, c"; no details
            // leave the footer empty.
            for (String piece : h.getDetails()) {
                if (ns.isEmpty()) {
                    ns = piece;
                } else ns = ns + ", " + piece;
            }
            headerText.setText(type);
            iconImage.setImageDrawable(OsIconFactory.IconResolver.getDrawable(context));
            footerText.setText(ns);
            // Visibility is set directly without animation, so a recycled holder shows the current
            // selection state whatever it showed before.
            if (selected) {
                iconImage.setVisibility(View.GONE);
                checkerView.setVisibility(View.VISIBLE);
            } else {
                iconImage.setVisibility(View.VISIBLE);
                checkerView.setVisibility(View.GONE);
            }
        }
    }

    public HostsAdapter(List<HostItem> items, GroupItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        HostItem item = items.get(position);
        // Selection is looked up by adapter position, the same index the fragment uses into items.
        holder.bind(item, isSelected(position));
    }

    @Override
    public int getItemViewType(int position) {
        // View types are the HostItem constants, matched in onCreateViewHolder.
        return items.get(position).getItemType();
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.hosts_recycler_item, parent, false);
        View layoutHeader = inflater.inflate(R.layout.header, parent, false);
        switch (viewType) {
            // Any type other than TYPE_LABEL gets a host card.
            case HostItem.TYPE_LABEL:
                return new HeaderViewHolder(layoutHeader);
            default:
                return new ItemViewHolder(layout, listener);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
