/*
 * Binds a pane's file list to rows and reports taps. It keeps the caller's list reference, so the
 * pane must notify after changing that list. Selection is kept by position in the base adapter and
 * decides whether a row shows its icon or the check mark. Each click takes the holder's current
 * adapter position and gives the pane a callback that flips that row, using the pane's duration or
 * this adapter's own. After release(), clicks are ignored and bind animations stop.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.utils.animations.FlipAnimation;

import java.util.List;

import app.sftp.files.FileModel;

/**
 * The entries of one SFTP pane: name, and with the "more info" setting the permissions, size and
 * date. The pane owns the list; a tap or long tap goes to the pane with a callback that flips the
 * row's icon to the check mark.
 */
public class SftpFilesAdapter extends BaseRecyclerAdapter<SftpFilesAdapter.FileViewHolder> {
    /**
     * Shared with the pane: selected positions and click positions index this list.
     */
    private final List<FileModel> entries;
    private Context context;
    private GroupItemListener listener;
    /**
     * Fallback flip duration, passed to the animation as milliseconds; resetState restores 300.
     */
    private long animationDuration = 300;
    private boolean animationEnabled;

    public SftpFilesAdapter(Context context, List<FileModel> entries, GroupItemListener listener) {
        this.context = context;
        this.entries = entries;
        this.listener = listener;
    }

    public FileModel getItem(int position) {
        return entries.get(position);
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    /** While enabled, rows fade in as they are bound: set when a new directory is shown. */
    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    /** Forgets the selection of the previous listing. */
    public void resetState() {
        clearSelection();
        // Restores the default so a duration set during the previous listing does not carry over.
        animationDuration = 300;
    }

    /** Drops the pane and its context once the pane is destroyed. */
    public void release() {
        // Both click handlers and the fade-in check these for null, so afterwards taps are dropped
        // and no animation starts.
        listener = null;
        context = null;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hosts_recycler_item, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        FileModel item = entries.get(position);
        holder.nameText.setText(item.getName());
        // Read on every bind, so a changed setting shows once rows are rebound; when unset,
        // details are shown.
        boolean moreInfo = TermiusStorage.getInstance().getPreferences().getBoolean("more_info_for_files", true);
        // The ".." parent entry never shows details.
        if (moreInfo && !"..".equals(item.getName())) {
            holder.infoText.setVisibility(View.VISIBLE);
            // Parts 0, 2 and 3 are joined by two spaces and trimmed, so parts "a", "b" and "" give
            // "a  b" with no trailing padding.
            holder.infoText.setText(TextUtils.join("  ", new String[]{item.getPart(0), item.getPart(2), item.getPart(3)}).trim());
        } else {
            holder.infoText.setVisibility(View.GONE);
        }
        // Symlinks get the folder icon as well, whatever they point to.
        holder.iconImage.setImageResource(item.isDirectory() || item.isSymlink() ? R.drawable.ic_sftp_folder : R.drawable.ic_sftp_file);
        boolean selected = isSelected(position);
        // Icon and check mark exclude each other: a selected row shows only the check mark.
        holder.iconImage.setVisibility(selected ? View.GONE : View.VISIBLE);
        holder.checkerView.setVisibility(selected ? View.VISIBLE : View.GONE);
        if (animationEnabled && context != null) {
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_in));
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView infoText;
        final ImageView iconImage;
        final View checkerView;

        FileViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.header_text);
            infoText = itemView.findViewById(R.id.footer_text);
            iconImage = itemView.findViewById(R.id.icon_image);
            checkerView = itemView.findViewById(R.id.checkerImage);
            View row = itemView.findViewById(R.id.clickable_layout);
            row.setOnClickListener(v -> {
                // The current adapter position is used, so a click after the list shifted still
                // hits the right entry; NO_POSITION during a pending layout is ignored.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position, flipCallback());
                }
            });
            row.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                // The long tap is consumed only when the pane reports that it handled it.
                return listener != null && position != RecyclerView.NO_POSITION
                        && listener.onItemContextClick(position, null, flipCallback());
            });
        }

        private PathSelectionListener flipCallback() {
            return (selected, duration) -> {
                FlipAnimation flip = new FlipAnimation(iconImage, checkerView);
                // A positive duration from the pane wins; zero or less falls back to the adapter's
                // value, so 0 gives 300 by default.
                flip.setDuration(duration > 0 ? duration : animationDuration);
                if (!selected) {
                    // Reversed when deselecting, so the check mark flips back to the icon.
                    flip.reverse();
                }
                ((ViewGroup) iconImage.getParent()).startAnimation(flip);
            };
        }
    }
}
