package com.server.auditor.ssh.client.ui.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.R;

/**
 * Static helpers for sizing and showing a content frame inside a full-screen root. On tablets, it
 * adds top padding and keeps the frame's width at a share of the root's width on each layout
 * change; on phones, it makes the frame match its parent. fadeIn attaches an entry animation to
 * the root.
 */
public class LayoutUtils {

    public static void applyFullWidth(final View fullScreenLayoutRoot, final ViewGroup
            contentFrame) {
        // Despite its name, this uses the same tablet and phone rules as applyResponsiveWidth,
        // with the default top-margin dimen.
        applyResponsiveWidth(fullScreenLayoutRoot, contentFrame, R.dimen.layout_util_default_top_margin);
    }

    public static void applyResponsiveWidth(final View fullScreenLayoutRoot, final ViewGroup
            contentFrame, int topMarginRes) {
        // The isTablet boolean resource decides the path. Only tablets get the top padding and the
        // width listener.
        if (fullScreenLayoutRoot.getContext().getResources().getBoolean(R.bool.isTablet)) {
            applyTopPadding(contentFrame, topMarginRes);

            fullScreenLayoutRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Posted so the new layout params are applied after the current layout pass
                    // rather than during it.
                    fullScreenLayoutRoot.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams layoutParams = contentFrame.getLayoutParams();

                            switch (fullScreenLayoutRoot.getContext().getResources().
                                    getConfiguration().orientation) {
                                case Configuration.ORIENTATION_PORTRAIT:
                                    // Portrait uses 95% of the root width, truncated to int: a
                                    // 1200 px root gives 1140.
                                    layoutParams.width = ((int) (fullScreenLayoutRoot.getWidth() * 0.95));
                                    break;
                                case Configuration.ORIENTATION_LANDSCAPE:
                                    // Landscape uses 65%: a 1600 px root gives 1040. Any other
                                    // orientation value leaves the width unchanged.
                                    layoutParams.width = ((int) (fullScreenLayoutRoot.getWidth() * 0.65));

                            }

                            contentFrame.setLayoutParams(layoutParams);
                        }
                    });
                }
            });
        } else { //phone
            ViewGroup.LayoutParams layoutParams = contentFrame.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            contentFrame.setLayoutParams(layoutParams);
        }
    }

    private static void applyTopPadding(ViewGroup contentFrame, int topMarginRes) {
        // The pixel offset from the dimen becomes top padding; the left, right and bottom padding
        // are set to 0.
        int top = (int) contentFrame.getContext().getResources().getDimensionPixelOffset(topMarginRes);
        contentFrame.setPadding(0, top, 0, 0);
    }

    public static void fadeIn(View fullScreenLayoutRoot) {
        Context context = fullScreenLayoutRoot.getContext();
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha_in);
        // The animation is attached with setAnimation rather than started directly.
        fullScreenLayoutRoot.setAnimation(anim);
    }

}
