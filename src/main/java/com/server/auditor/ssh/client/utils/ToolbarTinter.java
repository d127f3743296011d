/*
 * Recolors a Toolbar's title text, navigation button icon and action-menu icons with one color.
 * The work is posted to the toolbar's message queue, so it runs after the current pass and sees
 * the children that exist at that time.
 */
package com.server.auditor.ssh.client.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.server.auditor.ssh.client.R;

import logging.core.Logger;

public final class ToolbarTinter {
    public static void tintToolbar(final Toolbar toolbar, final int color) {
        // SRC_ATOP paints the color only where the drawable already has pixels, keeping each
        // icon's shape and alpha.
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                // Only direct children of the toolbar are inspected, plus the children of any
                // ActionMenuView among them.
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View v = toolbar.getChildAt(i);

                    if (v instanceof TextView) {
                        ((TextView) v).setTextColor(color);
                    }
                    if (v instanceof ImageButton) {
                        ((ImageButton) v).getDrawable().setColorFilter(filter);
                    }
                    if (v instanceof ActionMenuView) {
                        for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                            final View innerView = ((ViewGroup) v).getChildAt(j);
                            Logger.debug("--- innerView: %s", innerView.toString());


                            // The menu item with this id is skipped, so it keeps its own colors.
                            if (innerView.getId() == R.id.unsynced_data) {
                                continue;
                            }
                            if (innerView instanceof ActionMenuItemView) {
                                final TextView itemView = (ActionMenuItemView) innerView;
                                int drawablesCount = itemView.getCompoundDrawables().length;
                                for (int k = 0; k < drawablesCount; k++) {
                                    if (itemView.getCompoundDrawables()[k] != null) {
                                        final int finalK = k;
                                        // Each drawable's filter is applied in a second post to
                                        // the item view. The drawable is fetched again at run time
                                        // by its captured index finalK.
                                        innerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((ActionMenuItemView) innerView)
                                                        .getCompoundDrawables()[finalK].setColorFilter(filter);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }

                // Asks the toolbar to refresh its drawable state once the child views have been
                // handled.
                toolbar.refreshDrawableState();
            }
        });
    }
}
