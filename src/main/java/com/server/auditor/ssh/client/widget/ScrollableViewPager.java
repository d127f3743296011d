package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be turned off; pages can still be chosen in code or
 * through linked tabs.
 */
public class ScrollableViewPager extends ViewPager {

    /**
     * Swiping is on until disableScroll is called.
     */
    private boolean scrollEnabled = true;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableScroll() {
        scrollEnabled = true;
    }

    public void disableScroll() {
        scrollEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false lets child views keep their touches instead of the pager taking the
        // drag.
        return scrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignoring the touch here blocks dragging; setCurrentItem still changes pages.
        return scrollEnabled && super.onTouchEvent(event);
    }
}
