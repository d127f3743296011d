package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.a;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;

/**
 * Draws a divider under each visible child, across the padded width.
 */
public class RecyclerDividerDecoration extends RecyclerView.n_2 {

    private final Drawable divider;

    public RecyclerDividerDecoration(Context context) {
        divider = a.c(context, R.drawable.line_divider);
    }

    @Override
    public void a(Canvas c, RecyclerView parent, RecyclerView.z state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.p_2 params = (RecyclerView.p_2) child.getLayoutParams();

            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // own height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
