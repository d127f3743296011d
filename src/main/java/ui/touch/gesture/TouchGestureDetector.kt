package ui.touch.gesture

import android.view.MotionEvent

/**
 * Reads touch events for gestures; true when the event was taken for one.
 */
interface TouchGestureDetector {
    fun onTouchEvent(event: MotionEvent): Boolean
}
