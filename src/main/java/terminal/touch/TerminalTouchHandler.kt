package terminal.touch

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.valmenex.terminal.view.TerminalViewListener
import kotlin.math.abs

/**
 * Turns touches on the terminal into SwipeListener calls. In gesture mode (touch enabled) each
 * swipe of one line height sends one key, at most one per tick interval, and its name goes to the
 * feedback listener as the title; otherwise a vertical drag scrolls one step per line height and a
 * pinch (when enabled) scales. Touches are never consumed, so the view's own tap and selection
 * handling still sees them.
 */
class TerminalTouchHandler(
    private val listener: SwipeListener,
    context: Context,
    private var feedbackListener: TerminalViewListener?,
    density: Float,
    lineHeight: Float
) : View.OnTouchListener {

    /**
     * Falls back to 16 dp when the line height is not positive, for example 32 px at density 2.
     * This also keeps the division at 627 away from zero.
     */
    private val step = if (lineHeight > 0) lineHeight else 16 * density
    private var touchEnabled = false
    private var pinchEnabled = true
    private var gestureEnabled = true
    private var tickInterval = 100
    private var lastX = 0f
    private var lastY = 0f
    private var lastKeyTime = 0L
    private var moved = false
    private var twoFingers = false

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            listener.onPinchScale(detector.scaleFactor)
            return true
        }
    })

    /** A long press may start a selection: gestures allow it and the finger has not swiped or scrolled. */
    val isTapAllowed: Boolean
        get() = gestureEnabled && !moved

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun setPinchEnabled(enabled: Boolean) {
        pinchEnabled = enabled
    }

    fun setGestureEnabled(enabled: Boolean) {
        gestureEnabled = enabled
    }

    fun setFeedbackListener(listener: TerminalViewListener?) {
        feedbackListener = listener
    }

    fun setTickInterval(interval: Int) {
        tickInterval = interval
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The detector sees every event before the switch, so isInProgress at 611 already reflects
        // this one.
        if (pinchEnabled) {
            scaleDetector.onTouchEvent(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                listener.onTerminalTouched()
                lastX = event.x
                lastY = event.y
                moved = false
                twoFingers = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> twoFingers = true
            MotionEvent.ACTION_MOVE -> {
                // During a pinch, movement neither swipes nor scrolls.
                if (pinchEnabled && scaleDetector.isInProgress) {
                    return false
                }
                val dx = event.x - lastX
                val dy = event.y - lastY
                if (touchEnabled) {
                    // lastX and lastY move only once a full step is passed, so slow drags add up
                    // to a swipe.
                    if (abs(dx) >= step || abs(dy) >= step) {
                        moved = true
                        // A swipe within tickInterval ms of the last key sends nothing, but its
                        // distance is still used up below.
                        if (event.eventTime - lastKeyTime >= tickInterval) {
                            lastKeyTime = event.eventTime
                            sendSwipe(dx, dy)
                        }
                        lastX = event.x
                        lastY = event.y
                    }
                } else if (!twoFingers) {
                    // Truncation keeps the remainder. With step 40 and dy 95 this gives 2 lines,
                    // lastY grows by 80 and 15 px carry over.
                    val lines = (dy / step).toInt()
                    if (lines != 0) {
                        moved = true
                        // A finger moving down shows older lines.
                        listener.onScrollStep(-lines, true)
                        lastY += lines * step
                    }
                }
            }
        }
        return false
    }

    private fun sendSwipe(dx: Float, dy: Float) {
        // Ties go horizontal.
        val name = if (abs(dx) >= abs(dy)) {
            when {
                twoFingers && dx < 0 -> "Home".also { listener.onSwipeHome() }
                twoFingers -> "End".also { listener.onSwipeEnd() }
                dx < 0 -> "Left".also { listener.onSwipeLeftKey() }
                else -> "Right".also { listener.onSwipeLeftArrow() }
            }
        } else {
            when {
                twoFingers && dy < 0 -> "PgUp".also { listener.onSwipePageUp() }
                twoFingers -> "PgDn".also { listener.onSwipePageDown() }
                dy < 0 -> "Up".also { listener.onSwipeUpArrow() }
                else -> "Down".also { listener.onSwipeDownArrow() }
            }
        }
        feedbackListener?.onTitleChanged(name)
    }
}
