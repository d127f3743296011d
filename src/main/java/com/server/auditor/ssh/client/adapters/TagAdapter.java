/*
 * Binds a list of tag models to rows that show each title and a selection mark, and lets the user
 * toggle selection by tapping a row. Toggling writes the selected flag straight into the model and
 * then hands the whole list to a TagSelectionListener. replaceAll refills the same list object in
 * place and redraws every row.
 */
package com.server.auditor.ssh.client.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.screens.tags.picker.TagPicker.TagSelectionListener;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
    /**
     * The list given to the constructor; replaceAll mutates it rather than replacing it, so
     * references obtained from getTags stay current.
     */
    private List<TagDBModel> tags;
    private TagSelectionListener listener;

    public class TagViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView selectionIcon;
        private View rootView;

        public TagViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.tag_title);
            selectionIcon = (ImageView) itemView.findViewById(R.id.selection_icon);
        }
    }

    public TagAdapter(List<TagDBModel> tags, TagSelectionListener listener) {
        this.tags = tags;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final TagViewHolder holder, int position) {
        final TagDBModel tag = tags.get(position);
        holder.titleView.setText(tag.getTitle());
        if (tag.isSelected()) {
            holder.selectionIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectionIcon.setVisibility(View.INVISIBLE);
        }

        // The toggle reads the icon's visibility rather than the model, so it relies on binding
        // having synced the two; INVISIBLE keeps the icon's space in the row layout.
        holder.rootView.setOnClickListener((v) -> {
            boolean visible = holder.selectionIcon.getVisibility() == View.VISIBLE;
            if (visible) {
                holder.selectionIcon.setVisibility(View.INVISIBLE);
                tag.setSelected(false);
            } else {
                holder.selectionIcon.setVisibility(View.VISIBLE);
                tag.setSelected(true);
            }

            // The listener receives the full list, not only the changed tag.
            listener.onSelectionChanged(tags);
        });
    }

    public List<TagDBModel> getTags() {
        return tags;
    }

    public TagDBModel getTag(int position) {
        return tags.get(position);
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.modern_tag_item, parent, false);
        return new TagViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    /**
     * Linear search by equals; returns -1 when no tag matches.
     */
    public int indexOf(TagDBModel tag) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    public void replaceAll(List<TagDBModel> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
        notifyDataSetChanged();
    }
}
