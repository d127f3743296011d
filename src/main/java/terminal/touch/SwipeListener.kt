package terminal.touch

/**
 * What the terminal touch handler reports. In gesture mode one-finger swipes are the arrow keys
 * (onSwipeLeftKey is left, onSwipeLeftArrow is right), two-finger swipes Home and End sideways and
 * Page Up and Page Down up and down. Otherwise a drag scrolls by lines (negative toward older
 * lines) and a pinch scales.
 */
interface SwipeListener {
    fun onTerminalTouched()

    /**
     * This is the leftward swipe. onSwipeLeftArrow below is the rightward one.
     */
    fun onSwipeLeftKey()

    fun onSwipeLeftArrow()

    fun onSwipeUpArrow()

    fun onSwipeDownArrow()

    fun onSwipeHome()

    fun onSwipeEnd()

    fun onSwipePageUp()

    fun onSwipePageDown()

    /** size is signed lines; down lets an active selection follow the scroll. */
    fun onScrollStep(size: Int, down: Boolean)

    /**
     * factor is relative to the previous scale step, not to the pinch start.
     */
    fun onPinchScale(factor: Float)
}
