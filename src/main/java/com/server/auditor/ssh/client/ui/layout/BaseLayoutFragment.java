/*
 * Base for fragments that place their content view inside a wrapper layout's content_frame. The
 * "without_bg" argument chooses between a plain full-width frame and the styled path, which adds a
 * background, responsive width and a fade-in.
 */
package com.server.auditor.ssh.client.ui.layout;

import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.BaseFabFragment;

public abstract class BaseLayoutFragment extends BaseFabFragment {
    /**
     * The default top margin is passed as a dimen resource id, not in pixels.
     */
    protected View wrapWithLayout(View view, int layoutRes) {
        return wrapWithLayoutAndMargin(view, layoutRes, R.dimen.layout_util_default_top_margin);
    }

    /**
     * topMargin is a dimen resource id, which LayoutUtils resolves to pixels.
     */
    protected View wrapWithLayoutAndMargin(View view, int layoutRes, int topMargin) {
        View root = View.inflate(getActivity(), layoutRes, null);
        ViewGroup contentFrame = (ViewGroup) root.findViewById(R.id.content_frame);
        contentFrame.addView(view);
        // With without_bg set, the frame is stretched to full width and returned without a
        // background, padding or animation.
        if (getArguments() != null && getArguments().getBoolean("without_bg")) {
            ViewGroup.LayoutParams layoutParams = contentFrame.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            contentFrame.setLayoutParams(layoutParams);
            return root;
        }
        else {
            View backgroundView = root.findViewById(R.id.colored_background);
            // Only phones get the white background; tablets leave the background view as the
            // layout defines it.
            if (backgroundView != null && !getActivity().getResources().getBoolean(R.bool.isTablet)) {
                setColoredBackground(backgroundView);
            }
            LayoutUtils.applyResponsiveWidth(root, contentFrame, topMargin);
            LayoutUtils.fadeIn(root);
            return root;
        }
    }

    private void setColoredBackground(View coloredBackground) {
        coloredBackground
                    .setBackgroundColor(getResources().getColor(R.color.white));
    }
}
