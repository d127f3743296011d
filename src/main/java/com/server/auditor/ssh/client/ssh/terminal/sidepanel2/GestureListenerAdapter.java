/*
 * No-op base for GestureDetector.OnGestureListener: its boolean callbacks return false, meaning
 * the event is not consumed, and its void ones do nothing. Subclasses override only the gestures
 * they use, but must still implement onSingleTapUp, which is left abstract.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel2;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class GestureListenerAdapter implements GestureDetector.OnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        //do nothing
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        //do nothing
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
