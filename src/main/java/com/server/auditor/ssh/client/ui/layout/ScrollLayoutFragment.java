/*
 * Wraps content in the base_scroll_fragment layout through the shared wrapper path.
 */
package com.server.auditor.ssh.client.ui.layout;

import android.view.View;

import com.server.auditor.ssh.client.R;

public abstract class ScrollLayoutFragment extends BaseLayoutFragment {
    protected View wrapContent(View view) {
        return wrapWithLayout(view, R.layout.base_scroll_fragment);
    }
}
