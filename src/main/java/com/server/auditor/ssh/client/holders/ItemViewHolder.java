/*
 * Base for rows that flip between an icon and a check mark. It caches the header, footer, icon,
 * checker and progress views at construction. When the layout has a flip container, it forwards
 * taps on that container, and taps and long presses on the row, to a GroupItemListener. Each
 * forwarded call carries a callback that builds and starts a flip animation, and bind then sets
 * which of icon and checker is visible for the item's selection state.
 */
package com.server.auditor.ssh.client.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.utils.animations.FlipAnimation;

abstract public class ItemViewHolder<T> extends BaseViewHolder<T> {
    private TextView headerText, footerText;
    private ImageView iconImage;
    private View checkerView, progressView;
    private FlipAnimation animation;

    public ItemViewHolder(final View view, final GroupItemListener listener) {
        super(view);
        setHeaderText((TextView) view.findViewById(R.id.header_text));
        setFooterText((TextView) view.findViewById(R.id.footer_text));
        setIconImage((ImageView) view.findViewById(R.id.icon_image));
        setCheckerView(view.findViewById(R.id.checkerImage));
        progressView = view.findViewById(R.id.gridProgressView);
        // Without the flip container no listeners are installed, so such rows do not react to
        // taps; the listener itself may be null, which each handler checks.
        if (view.findViewById(R.id.checkLayoutFlipAnimation) != null) {
            view.findViewById(R.id.checkLayoutFlipAnimation).setOnClickListener((v) -> {
                final int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemLongClick(position, createToggleAnimation(getIconImage(), getCheckerView()));
                }
            });
            View clickableLayout = view.findViewById(R.id.clickable_layout);
            clickableLayout.setOnClickListener((v) -> {
                final int position = getAdapterPosition();
                if (listener != null && position >= 0) {
                    listener.onItemClick(getAdapterPosition(), createToggleAnimation(getIconImage(), getCheckerView()));
                }
            });
            clickableLayout.setOnLongClickListener((View v) -> {
                final int position = getAdapterPosition();
                // Context clicks carry no touch point here. False is returned, leaving the press
                // unconsumed, when there is no listener or no position.
                return listener != null && position != RecyclerView.NO_POSITION && listener
                        .onItemContextClick(position, null, createToggleAnimation(getIconImage(), getCheckerView()));
            });
        }
    }

    public View getCheckerView() {
        return checkerView;
    }

    public TextView getFooterText() {
        return footerText;
    }

    public TextView getHeaderText() {
        return headerText;
    }

    public ImageView getIconImage() {
        return iconImage;
    }

    public View getProgressView() {
        return progressView;
    }

    @Override
    final public void bind(T item, boolean active) {
        bindContent(item, active);
        cancelAnimation(active);
        if (active) {
            getIconImage().setVisibility(View.GONE);
            getCheckerView().setVisibility(View.VISIBLE);
        } else {
            getIconImage().setVisibility(View.VISIBLE);
            getCheckerView().setVisibility(View.GONE);
        }
    }

    protected abstract void bindContent(T item, boolean active);

    public void cancelAnimation(boolean active) {
        // Only a deselected state reverses the most recent animation; a selected state leaves it
        // untouched.
        if (!active && animation != null)
            animation.reverse();
    }

    public void setHeaderText(TextView headerText) {
        this.headerText = headerText;
    }

    PathSelectionListener createToggleAnimation(final View v1, final View v2) {
        // Each call replaces the stored animation, so cancelAnimation and later binds act only on
        // the most recent flip. The animation runs on v1's parent, which must be a ViewGroup.
        return (active, duration) -> {
            animation = new FlipAnimation(v1, v2);
            animation.setDuration(duration);
            cancelAnimation(active);
            ((ViewGroup) v1.getParent()).startAnimation(animation);
        };
    }

    public void setFooterText(TextView footerText) {
        this.footerText = footerText;
    }

    public void setIconImage(ImageView iconImage) {
        this.iconImage = iconImage;
    }

    public void setCheckerView(View checkerView) {
        this.checkerView = checkerView;
    }
}
