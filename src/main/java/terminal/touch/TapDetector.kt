/*
 * Passes confirmed single taps, double taps and long presses from Android's GestureDetector to the
 * TapListener, if one has been set.
 */
package terminal.touch

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Gesture detector callbacks handed on to a TapListener.
 */
class TapDetector : GestureDetector.SimpleOnGestureListener() {
    private var listener: TapListener? = null

    fun setTapListener(listener: TapListener) {
        this.listener = listener
    }

    /**
     * Returning true here lets GestureDetector go on to report the rest of the gesture.
     */
    override fun onDown(e: MotionEvent): Boolean = true

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        listener?.onTap(e)
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        listener?.onDoubleTap(e)
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        listener?.onLongPress(e)
    }
}
