/*
 * A swipe-to-refresh layout whose pull check looks at a set of registered child views.
 * setSwipeableChildren resolves their ids into views once, and canChildScrollUp consults those
 * views whenever the base class asks whether the pull may start.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] mSwipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        if (mSwipeableChildren != null && mSwipeableChildren.length > 0) {
            // Iterate through the scrollable children and check if any of them can't scroll up
            for (View view : mSwipeableChildren) {
                // Null and hidden children are ignored. The first shown child that cannot scroll
                // up makes the result false. Otherwise the result is true, including when no
                // children are registered.
                if (view != null && view.isShown() && !canViewScrollUp(view)) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    private static boolean canViewScrollUp(View view) {
        // From API level 14 canScrollVertically is available, and a negative direction asks about
        // scrolling up.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            return view.canScrollVertically(-1);
        } else {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                // A list can scroll up when it has rows and either its first visible row is past
                // position 0 or that row's top sits above the top padding. For example, position 0
                // with top -12 and padding 0 gives true.
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return view.getScrollY() > 0;
            }
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Forwards the request straight to the parent without calling the base implementation.
        ViewParent parent = getParent();
        parent.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    public void setSwipeableChildren(int... swipeableChildIds) {
        mSwipeableChildren = new View[swipeableChildIds.length];
        for (int i = 0; i < swipeableChildIds.length; i++) mSwipeableChildren[i] = findViewById(swipeableChildIds[i]);
    }
}
