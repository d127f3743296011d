package terminal.touch

import android.view.MotionEvent

/**
 * Told of confirmed single taps, double taps and long presses.
 */
interface TapListener {
    /**
     * onSingleTapConfirmed calls this only once a double tap is ruled out, so a double tap never
     * also taps.
     */
    fun onTap(e: MotionEvent)

    fun onDoubleTap(e: MotionEvent)

    fun onLongPress(e: MotionEvent)
}
