package com.server.auditor.ssh.client.ui.layout;

import android.view.View;

import com.server.auditor.ssh.client.R;

public abstract class ScrollBgLayoutFragment extends BaseLayoutFragment {
    /**
     * Wraps content in the scrolling layout that has a background.
     */
    protected View wrapContent(View view) {
        return wrapWithLayout(view, R.layout.base_scroll_fragment_with_bg);
    }

    /**
     * The name the screens on this layout use for wrapContent.
     */
    protected View setColoredBackground(View view) {
        return wrapContent(view);
    }
}
