/*
 * Turns a row into a selectable item. Taps, long presses and taps on the check view are forwarded
 * to a GroupItemListener with the adapter position. Each call hands over a callback that sets the
 * check view to the state the listener reports. A touch listener and the long-click listener share
 * one Point, so the context-click callback gets the coordinates of the latest press. Subclasses
 * fill the row in bindContent, and bind also resets the check view.
 */
package com.server.auditor.ssh.client.holders;

import android.graphics.Point;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.IdResources;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.fragments.hostngroups.SwivelCheckView;

abstract public class CheckableViewHolder<T> extends BaseViewHolder<T> {

    public CheckableViewHolder(View itemView, GroupItemListener onItemInteractListener) {
        super(itemView);
        // Each callback below ignores the duration it is given; only the active flag reaches the
        // check view.
        itemView.findViewById(IdResources.swivel_check).setOnClickListener(
                view -> {
                    int position = getAdapterPosition();
                    GroupItemListener listener = onItemInteractListener;
                    listener.onItemLongClick(position, new PathSelectionListener() {
                        @Override
                        public void onPathChanged(boolean active, long duration) {
                            SwivelCheckView swivelCheckView = itemView.findViewById(IdResources.swivel_check);
                            swivelCheckView.setChecked(active);
                        }
                    });
                });
        View layout = itemView.findViewById(R.id.clickable_layout);
        Point point = new Point(0, 0);
        // ACTION_DOWN arrives before a long press fires, so the Point holds this press's location
        // when onItemContextClick reads it; before any touch it is (0, 0).
        layout.setOnTouchListener(new TouchPointListener(point));
        layout.setOnClickListener(view -> {
            int position = getAdapterPosition();
            if (position >= 0) {
                onItemInteractListener.onItemClick(position, new PathSelectionListener() {
                    @Override
                    public void onPathChanged(boolean active, long duration) {
                        SwivelCheckView swivelCheckView = itemView.findViewById(IdResources.swivel_check);
                        swivelCheckView.setChecked(active);
                    }
                });
            }
        });
        layout.setOnLongClickListener(view -> {
            int position = getAdapterPosition();
            // Returning false leaves the long press unconsumed when the holder is no longer bound
            // to an adapter position.
            if (position == RecyclerView.NO_POSITION) return false;
            GroupItemListener listener = onItemInteractListener;
            return listener.onItemContextClick(position, point, new PathSelectionListener() {
                @Override
                public void onPathChanged(boolean active, long duration) {
                    SwivelCheckView swivelCheckView = itemView.findViewById(IdResources.swivel_check);
                    swivelCheckView.setChecked(active);
                }
            });
        });
    }

    @Override
    public void bind(T t, boolean selected) {
        bindContent(t, selected);
        View itemView = this.itemView;
        SwivelCheckView swivelCheckView = itemView.findViewById(IdResources.swivel_check);
        swivelCheckView.setChecked(selected, false);
    }

    protected abstract void bindContent(T t, boolean active);
}
