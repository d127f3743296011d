/*
 * On ACTION_DOWN, records where a press started into a shared Point, and returns false so the view
 * still handles its clicks and long clicks normally.
 */
package com.server.auditor.ssh.client.holders;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

final class TouchPointListener implements View.OnTouchListener {
    final Point point;

    TouchPointListener(Point point) {
        this.point = point;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            point.set((int)event.getX(), (int)event.getY());
        }
        return false;
    }
}
