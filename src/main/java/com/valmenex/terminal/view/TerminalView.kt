/*
 * Renders a terminal session and turns touch, gesture, hardware-key and soft-keyboard input into
 * data for that session. Touches first reach TerminalTouchHandler, the touch listener that
 * produces swipe, scroll and pinch callbacks. Touches it does not consume reach onTouchEvent,
 * which feeds a GestureDetector for taps or, in copy mode, the SelectionManager. Keys go from
 * onKey to handleKeyDown, which tries handleSpecialKey for escape-sequence keys and otherwise maps
 * the key to characters for writeKeys, where the Ctrl and Alt latches are applied. The session,
 * settings, copy-mode flag and modifier latches are shared by all these paths, and
 * setTerminalSession rebuilds the selection manager each time it is called. Rows and columns come
 * from the measured size and the settings' cell size, and each measure pass pushes them to the
 * session.
 */
package com.valmenex.terminal.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.provider.Settings
import android.text.InputType
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import app.settings.TerminalSettings
import app.terminal.emulator.SizeListener
import app.terminal.model.TerminalType
import app.terminal.session.TerminalSession
import com.valmenex.terminal.utils.ScreenUtils
import com.valmenex.terminal.utils.UrlDetector
import com.valmenex.terminal.utils.logging.ExceptionReporter
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.ssh.terminal.TerminalFragment
import com.server.auditor.ssh.client.utils.EventBusHolder
import app.terminal.KeyCode
import app.terminal.KeyMapper
import terminal.core.lib.MouseEncoder
import terminal.core.lib.selection.SelectionListener
import terminal.core.lib.selection.SelectionManager
import logging.core.Logger
import terminal.touch.SwipeListener
import terminal.touch.TapDetector
import terminal.touch.TapListener
import terminal.touch.TerminalTouchHandler
import java.util.ArrayList

/**
 * Besides being a View, it receives swipe and pinch callbacks, key events from the listener
 * registered in init, size, screen and bell callbacks from the session it registers with, and tap
 * callbacks from the TapDetector.
 */
class TerminalView : View, SwipeListener, View.OnKeyListener, SizeListener, TapListener {

    /**
     * Each constructor assigns scaledDensity itself, because it is a val with no initializer, and
     * then runs the same init, so every inflation path ends up wired the same way.
     */
    constructor(context: Context) : super(context) {
        scaledDensity = this.context.resources.displayMetrics.scaledDensity
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        scaledDensity = this.context.resources.displayMetrics.scaledDensity
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        scaledDensity = this.context.resources.displayMetrics.scaledDensity
        init(context)
    }

    /**
     * In setMode only COPY_MODE and PASTE_MODE change anything; DEFAULT_MODE leaves the touch
     * handler as it is.
     */
    enum class Mode {
        DEFAULT_MODE, COPY_MODE, PASTE_MODE
    }

    /**
     * The font-size bounds in changeFontSize are multiples of this value, and the scrollback size
     * there is the font size divided by it.
     */
    private val scaledDensity: Float

    private lateinit var gestureDetector: GestureDetector

    /**
     * Registered as the touch listener in init; the gesture, pinch, long-press and tick setters
     * below all forward to it.
     */
    private lateinit var swipeDetector: TerminalTouchHandler

    /**
     * Stays null until setOnTerminalStatusChangedListener is called; every notification uses a
     * safe call, so events raised before that are dropped.
     */
    private var statusListener: TerminalViewListener? = null

    /**
     * Set by a hardware Ctrl key, by the event's Ctrl meta state or by setUseCtrl, and applied to
     * every character in writeKeys; it is cleared after one batch unless ctrlSticky is set.
     */
    private var ctrlHeld = false

    private var ctrlSticky = false

    /**
     * Alt latch, set by the event's left-Alt meta bit or by setUseAlt; it is released after one
     * batch in writeKeys unless altSticky is set.
     */
    private var altHeld = false

    private var altSticky = false

    /**
     * When true, touches go to the selection manager instead of the gesture detector, and onDraw
     * paints the selection. sendText, a selection cancel or setCopyMode(false) clear it.
     */
    private var copyMode = false

    /**
     * Created only in setTerminalSession, so before the first session startCopyMode sets copyMode
     * but has nothing to forward the touch to.
     */
    private var selectionManager: SelectionManager? = null

    /**
     * Gates updateLayout and is passed to the emulator's setOnlineMode, both when it changes and
     * when a new session arrives.
     */
    private var attached = false

    private var pinchEnabled = false

    private var scrollerView: TerminalScrollerView? = null

    private val hasSession: Boolean
        get() = session != null

    private var settings: TerminalSettings? = null

    private var session: TerminalSession? = null

    val terminalScrollerView: TerminalScrollerView?
        get() = scrollerView

    val terminalSelectionManager: SelectionManager?
        get() = selectionManager

    val terminalSession: TerminalSession?
        get() = session

    val terminalSettings: TerminalSettings?
        get() = settings

    val isAltHeld: Boolean
        get() = altHeld

    val isCtrlHeld: Boolean
        get() = ctrlHeld

    /**
     * True only when a session exists and its mouse mode is 0, 2 or 3.
     */
    val isAltScreenActive: Boolean
        get() {
            return session?.let {
                val mouseMode = it.emulator.mouseMode
                mouseMode == 0 || mouseMode == 2 || mouseMode == 3
            } ?: false
        }

    /**
     * Compares the visible frame with the screen height. For example, a screen 2000 px tall with a
     * frame top of 50 and a frame height of 1200 gives 1200 < 1950, so it counts as shown. A
     * missing or zero-height frame counts as hidden.
     */
    private val isKeyboardShown: Boolean
        get() {
            if (isInEditMode) {
                return false
            }

            val screenHeight = ScreenUtils.getScreenSize(context).height()
            val frame = ScreenUtils.getVisibleFrame(context)
            return frame != null && frame.height() != 0 && frame.height() < screenHeight - frame.top
        }

        /**
         * Whole cells that fit across: 1080 px of usable width with a charWidth of 20 gives 54
         * columns. A missing or zero charWidth is reported and yields 1 rather than dividing by
         * zero.
         */
        val columns: Int
            get() {
                val charWidth = settings?.charWidth ?: 0
                if (charWidth == 0) {
                    ExceptionReporter.getDefaultInstance().reporter.reportAction("Char width", charWidth.toString())
                    Logger.debug("Char width %d", charWidth)
                    return 1
                }
                return terminalWidth / charWidth
            }

    /**
     * Whole lines that fit down: 1000 px with a lineHeight of 40 gives 25 rows. A height smaller
     * than one line gives 0, which makes updateTerminalSize skip the resize.
     */
    val rows: Int
        get() {
            val lineHeight = settings?.lineHeight ?: 0

            if (lineHeight == 0) {
                ExceptionReporter.getDefaultInstance().reporter.reportAction("Char height", lineHeight.toString())
                Logger.debug("Char height %d", lineHeight)
                return 1
            }

            return (terminalHeight / lineHeight).takeIf { it > 0 } ?: 0
        }

    /**
     * Measured size minus padding, so it is 0 before the first measure pass; onDraw and the rows
     * and columns rely on that.
     */
    val terminalHeight: Int
        get() = measuredHeight - paddingTop - paddingBottom

    val terminalWidth: Int
        get() = measuredWidth - paddingLeft - paddingRight

    /**
     * Returns false without resizing when there is no session or either dimension is 0; otherwise
     * it returns the session's own resize result.
     */
    private fun updateTerminalSize(): Boolean {
        val rows = this.rows
        val cols = columns

        return if (rows == 0 || cols == 0 || !hasSession) {
            false
        } else {
            session?.resize(rows, cols, terminalWidth, terminalHeight) ?: false
        }
    }

    private fun init(context: Context) {
        resetModifiers()
        requestFocus()

        // At construction settings is still null, so a default TerminalSettings is installed; with
        // no session yet, its updateTerminalSize call returns false.
        if (settings == null) {
            setTerminalSettings(TerminalSettings())
        }

        val density = resources.displayMetrics.density
        val lineHeight = (settings?.lineHeight ?: 0).toFloat()
        // statusListener is still null here; setOnTerminalStatusChangedListener later passes the
        // real one through setFeedbackListener. The line height is multiplied by the display
        // density.
        swipeDetector = TerminalTouchHandler(this, context, statusListener, density,
                lineHeight * resources.displayMetrics.density)

        initGestureDetector()

        setOnTouchListener(swipeDetector)
        setFocusable(true)
        copyMode = false
        setOnKeyListener(this)
    }

    /**
     * Clears both latches and both sticky flags, so a new view starts with no modifier applied to
     * typing.
     */
    private fun resetModifiers() {
        altHeld = false
        altSticky = false
        ctrlHeld = false
        ctrlSticky = false
    }

    private fun initGestureDetector() {
        val detector = TapDetector()
        detector.setTapListener(this)
        gestureDetector = GestureDetector(context, detector)
    }

    /**
     * The listener routes the manager's scroll requests back into scrollDisplay, and its cancel
     * takes the view out of copy mode.
     */
    private fun initSelectionManager() {
        val selectionListener = object : SelectionListener {

            override fun onSelectionChanged(changed: Boolean) {

            }

            // Passes useSelection = false, so this scroll is not fed back into the selection
            // manager that requested it.
            override fun onScroll(count: Int, down: Boolean) {
                scrollDisplay(count, down, false)
            }

            // Leaves copy mode, posts a redraw and calls the listener's onSessionClosed.
            override fun onCancel() {
                setCopyMode(false)
                refreshView(true)
                statusListener?.onSessionClosed()
            }
        }

        // With no session the manager is built with null attributes.
        selectionManager = SelectionManager(
                context,
                session?.emulator?.attributes,
                statusListener
        ).apply {
            setListener(selectionListener)
        }


    }

    /**
     * The settings' padding value picks the combination: 1 means Ctrl alone and 2 means
     * Ctrl+Shift, both without Alt. Any other value, or missing settings, means no combination
     * applies.
     */
    private fun isWordModifierPressed(event: KeyEvent): Boolean {
        return settings?.padding?.let {
            when (it) {
                1 -> event.isCtrlPressed && !event.isShiftPressed && !event.isAltPressed
                2 -> event.isCtrlPressed && event.isShiftPressed && !event.isAltPressed
                else -> return@let  false
            }
        } ?: false
    }

    private fun notifyTerminalTouched() {
        if (statusListener != null) {
            statusListener?.onSessionStarted()
        }
    }

    /**
     * Sends a tab character and reports "Tab" through onTitleChanged; it does nothing without a
     * session.
     */
    override fun onDoubleTap(e: MotionEvent) {
        if (!hasSession) {
            return
        }
        session?.apply {
            sendChar('\t')
            statusListener?.onTitleChanged("Tab")
        }
    }

    fun decreaseFontSize() {
        changeFontSize(-1)
    }

    fun increaseFontSize() {
        changeFontSize(1)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!copyMode) {
            gestureDetector.onTouchEvent(event)
        } else {
            if (!hasSession) return super.onTouchEvent(event)

            selectionManager?.apply {
                // Settings and session are pushed again on every event, so the manager always
                // works on the current ones.
                if (this@TerminalView.session != null) {
                    setSettings(this@TerminalView.settings)
                    setSession(this@TerminalView.session)
                    onTouch(this@TerminalView, event)
                }
            }

            refreshView(false)
        }

        return super.onTouchEvent(event)
    }

    /**
     * A long press enters copy mode only when the touch handler reports that a tap is allowed.
     */
    override fun onLongPress(e: MotionEvent) {
        if (swipeDetector.isTapAllowed) {
            handleLongPress(e)
        }
    }

    /**
     * The swipe handlers send the application-mode variant of a key when the emulator has
     * application cursor keys on, and the normal variant otherwise or when there is no emulator.
     */
    override fun onSwipeEnd() {
        sendSpecialKey(session?.emulator?.takeIf { it.isApplicationCursorKeys }
                ?.let { KeyCode.Key_End_APP } ?: KeyCode.Key_End)
    }

    override fun onSwipeHome() {
        sendSpecialKey(session?.emulator?.takeIf { it.isApplicationCursorKeys }
                ?.let { KeyCode.Key_Home_APP } ?: KeyCode.Key_Home)
    }

    override fun onSwipeLeftKey() {
        sendSpecialKey(session?.emulator?.let {
            if (it.isApplicationCursorKeys) KeyCode.Key_LeftArrow_APP else KeyCode.Key_LeftArrow
        } ?: KeyCode.Key_LeftArrow)
    }

    override fun onScreenChanged() {
        refreshView(true)
    }

    override fun onBell() {
        statusListener?.onBellRang()
    }

    /**
     * Sends the right-arrow code, using the application variant when application cursor keys are
     * on.
     */
    override fun onSwipeLeftArrow() {
        sendSpecialKey(session?.emulator?.let {
            if (it.isApplicationCursorKeys) KeyCode.Key_RightArrow_APP else KeyCode.Key_RightArrow
        } ?: KeyCode.Key_RightArrow)
    }

    override fun onSwipeUpArrow() {
        sendSpecialKey(session?.emulator?.let {
            if (it.isApplicationCursorKeys) KeyCode.Key_UpArrow_APP else KeyCode.Key_UpArrow
        } ?: KeyCode.Key_UpArrow)
    }

    override fun onSwipeDownArrow() {
        sendSpecialKey(session?.emulator?.let {
            if (it.isApplicationCursorKeys) KeyCode.Key_DownArrow_APP else KeyCode.Key_DownArrow
        } ?: KeyCode.Key_DownArrow)
    }

    /**
     * Page keys have no application variant and are sent as they are.
     */
    override fun onSwipePageUp() {
        sendSpecialKey(KeyCode.Key_Page_Up)
    }

    override fun onSwipePageDown() {
        sendSpecialKey(KeyCode.Key_Page_Down)
    }

    /**
     * Returning true lets an input method attach to this view.
     */
    override fun onCheckIsTextEditor(): Boolean = true

    /**
     * Asks the IME for no extract UI and no enter action. The default input method's id is read
     * from secure settings; one specific id gets a plain text class, and every other IME gets the
     * visible-password variation.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_ENTER_ACTION or EditorInfo.IME_ACTION_NONE

        val defaultIm = Settings.Secure.getString(TermiusApplication.getTermiusAppContext().contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        if ("com.google.android.inputmethod.pinyin/.PinyinIME" == defaultIm) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }

        outAttrs.privateImeOptions = "nm"

        // With fullEditor false this connection keeps no editable text of its own; the override
        // below turns deletions into key events.
        return object : BaseInputConnection(this, false) {

            /**
             * (0, 0) sends one DEL, and (3, n) sends three DEL key-down events; afterLength is
             * otherwise ignored, so forward deletion never reaches the session.
             */
            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                if (afterLength == 0 && beforeLength == 0) {
                    return sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                }

                for (i in 0 until beforeLength) {
                    sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                }
                return true
            }
        }
    }

    /**
     * Draws nothing without a session or while either usable dimension is 0. The selection is
     * painted over the emulator output only in copy mode with an active selection.
     */
    override fun onDraw(canvas: Canvas) {
        if (isInEditMode) return

        session?.also {
            try {
                val height = terminalHeight
                val width = terminalWidth

                if (height == 0 || width == 0) return

                it.emulator.draw(canvas, paddingTop, paddingLeft)

                if (copyMode && selectionManager?.isActive == true) {
                    selectionManager?.draw(canvas)
                }
            } catch (e: OutOfMemoryError) {
                ExceptionReporter.getDefaultInstance().reporter.reportException(e)
                statusListener?.onKeyboardShown()
            }
        }


    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Lets a touch give this view focus, so key events and the IME can reach it.
        isFocusableInTouchMode = true
    }

    /**
     * Any key clears the current selection in copy mode. Back returns false so the host can handle
     * it. Otherwise the base onKeyDown runs first and the result is true if either it or
     * handleKeyDown handled the key.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (copyMode) {
            selectionManager?.clearSelection()
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }

        val result = super.onKeyDown(keyCode, event)

        return handleKeyDown(keyCode, event) || result
    }

    /**
     * Every measure pass goes through updateLayout, which is where the session learns the new rows
     * and columns.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        updateLayout()
    }

    /**
     * Forwards the session's size callback to handleScroll.
     */
    override fun onSizeChanged(from: Int, to: Int) {
        handleScroll(from, to)
    }

    override fun onTerminalTouched() {
        notifyTerminalTouched()
    }

    override fun onTap(e: MotionEvent) {
        // Tap pixels are turned into cell indexes clamped to the grid. The row is shifted by 1 to
        // a 1-based value for the mouse report; the link lookup takes the screen row itself.
        val cursorX = ScreenUtils.clampCellIndex(e.x.toInt(), columns, settings?.charWidth ?: 0)
        val cursorY = ScreenUtils.clampCellIndexInt(e.y.toInt(), rows, settings?.lineHeight
                ?: 0) + 1
        // Links under the tapped cell take priority; only when none are found is the tap reported
        // as a mouse event with the emulator's current mouse mode.
        session?.let {
            val mouseMode = it.emulator.mouseMode
            val urls = UrlDetector(it).findUrls(cursorX, cursorY - 1)
            if (!urls.isEmpty()) {
                notifyUrlsFound(urls, e)
            } else {
                notifyMouseEvent(mouseMode, cursorX, cursorY)
            }
        }
    }

    /**
     * Encodes the coordinates in the emulator's current mouse format and sends the result as text.
     */
    fun sendMouseReport(x: Int, y: Int) {
        session?.let {
            val mouseFormat = it.emulator.mouseFormat
            it.sendText(MouseEncoder.encode(mouseFormat, x, y))
        }
    }

    private fun handleLongPress(e: MotionEvent) {
        startCopyMode(e)
    }

    /**
     * Without a session nothing changes. Otherwise copy mode is set first, so later touches in
     * onTouchEvent go to the selection manager, and this first touch is handed over directly.
     */
    fun startCopyMode(e: MotionEvent) {
        if (session == null) {
            return
        }

        copyMode = true

        selectionManager?.let {
            it.setSettings(settings)
            it.setSession(session)
            it.onTouch(this, e)
        }

        refreshView(true)
    }

    /**
     * Always returns true, so the key counts as consumed even when writeKeyEvent caught an
     * exception.
     */
    private fun dispatchKey(keyCode: Int, event: KeyEvent): Boolean {
        writeKeyEvent(keyCode, event)
        return true
    }

    /**
     * Passes from and to twice each, as all four arguments of onSizeChanged.
     */
    private fun notifySelection(from: Int, to: Int) {
        statusListener?.onSizeChanged(from, to, from, to)
    }

    /**
     * Does nothing until setAttachedView(true). It reports keyboard visibility, calls
     * compactBuffer when the view is scrolled back outside copy mode, and then pushes the current
     * size to the session.
     */
    private fun updateLayout() {
        if (!attached) return

        val keyboardShown = isKeyboardShown
        statusListener?.onTerminalViewFocusChanged(this, keyboardShown)

        if (hasSession) {
            session?.emulator?.let {
                if (!it.isScrolledToBottom && !copyMode) {
                   it.compactBuffer()
                }
            }

            updateTerminalSize()
        }
    }

    private fun handleScroll(from: Int, to: Int) {
        // never true, so the session is always resized
        if (to > to) {
            notifySelection(from, to)
        } else {
            // from and to fill resize's first two arguments, the same slots updateTerminalSize
            // fills with rows and columns, together with the current pixel size.
            session?.resize(from, to, terminalWidth, terminalHeight)
        }
    }

    /**
     * The direction comes from the sign of size, and the down flag is passed as useSelection.
     * Afterwards the emulator's text is posted on the event bus when the storage setting allows
     * it, or an empty string without a session.
     */
    override fun onScrollStep(size: Int, down: Boolean) {
        scrollDisplay(size, size > 0, down)

        val storage = TermiusStorage.getInstance()

        if (storage.isScreenContentUpdateEnabled()) {
            EventBusHolder
                    .getEventBus()
                    .post(TerminalFragment.TextEvent(session?.emulator?.textContent ?: ""))
        }
    }

    /**
     * A factor of 1.0 or more grows the font by one and anything below shrinks it by one, for
     * example 0.97 gives -1; nothing happens unless pinchEnabled is set.
     */
    override fun onPinchScale(factor: Float) {
        val value = if (factor >= 1) 1 else -1

        if (pinchEnabled) {
            changeFontSize(value)
        }
    }

    /**
     * Sets the emulator's renderer flag and posts a redraw; it does nothing without a session.
     */
    fun setOriginMode(enable: Boolean) {
        session?.emulator?.apply {
            setRendererFlag(enable)
            refreshView(true)
        }
    }

    /**
     * Resets any completion state, forwards the scroll to the selection manager only in copy mode
     * with useSelection set, moves the emulator by the given lines, resets the scroller's alpha
     * and posts a redraw.
     */
    fun scrollDisplay(lines: Int, down: Boolean, useSelection: Boolean) {
        session?.apply {
            completionHandler?.reset()

            if (copyMode && useSelection) {
                selectionManager?.onScroll(lines, down)
            }

            if (down) {
                emulator.moveCursorDown(lines)
            } else {
                emulator.moveCursorUp(lines)
            }

            scrollerView?.resetAlpha()
            refreshView(true)
        }
    }

    /**
     * Sending text leaves copy mode first, so the selection overlay disappears on the next draw.
     */
    fun sendText(text: String) {
        copyMode = false
        refreshView(true)

        session?.sendText(text)
    }

    /**
     * When the display is scrolled back, compactBuffer runs and a redraw is posted before the key
     * is sent.
     */
    private fun sendSpecialKey(key: KeyCode) {
        session?.let {
            val display = it.emulator
            if (!display.isScrolledToBottom) {
                display.compactBuffer()
                refreshView(true)
            }
            it.sendSpecialKey(key)
        }
    }

    /**
     * The emulator's online mode is updated first when a session exists; the flag is also stored
     * for later sessions and for updateLayout.
     */
    fun setAttachedView(attached: Boolean) {
        if (hasSession) {
            session?.emulator?.setOnlineMode(attached)
        }

        this.attached = attached
    }

    fun setCopyMode(copyMode: Boolean) {
        this.copyMode = copyMode
    }

    /**
     * Touch gestures and pinch are switched in opposite directions: enabling gestures disables
     * pinch in the handler.
     */
    fun setGestureMode(enabled: Boolean) {
        swipeDetector.setTouchEnabled(enabled)
        swipeDetector.setPinchEnabled(!enabled)
    }

    fun setIsLongPressGranted(enabled: Boolean) {
        swipeDetector.setGestureEnabled(enabled)
    }

    fun setMode(mode: Mode) {
        if (mode == Mode.COPY_MODE || mode == Mode.PASTE_MODE) {
            swipeDetector.setTouchEnabled(false)
            swipeDetector.setPinchEnabled(false)
        }
    }

    /**
     * The new listener, or null, is pushed to the selection manager and the touch handler so all
     * three report to the same place.
     */
    fun setOnTerminalStatusChangedListener(listener: TerminalViewListener?) {
        statusListener = listener
        selectionManager?.setStatusListener(statusListener)
        swipeDetector.setFeedbackListener(statusListener)
    }

    fun setPinchEnabled(enable: Boolean) {
        pinchEnabled = enable
    }

    fun setSwipeDetectorTimerTick(interval: Int) {
        swipeDetector.setTickInterval(interval)
    }

    fun setTerminalScrollerView(view: TerminalScrollerView?) {
        scrollerView = view
    }

    /**
     * The view registers itself for resize callbacks and applies the attached state and render
     * settings. A new selection manager is built on every call, including with null.
     */
    fun setTerminalSession(newSession: TerminalSession?) {
        session = newSession

        if (hasSession) {
            newSession?.setResizeListener(this)
            newSession?.emulator?.setOnlineMode(attached)
        }

        newSession?.emulator?.setRenderSettings(settings)

        initSelectionManager()
    }

    /**
     * Applies the settings to the emulator and attempts a resize; changeFontSize relies on this
     * after changing the font size.
     */
    fun setTerminalSettings(settings: TerminalSettings?) {
        this.settings = settings

        session?.emulator?.setRenderSettings(this.settings)

        updateTerminalSize()
    }

    /**
     * Only turning Alt on is reported to the listener; turning it off here sends no notification.
     */
    fun setUseAlt(useAlt: Boolean, sticky: Boolean) {
        this.altHeld = useAlt
        this.altSticky = sticky

        if (useAlt) {
            notifyKeyEvent(KeyCode.Key_Alt, useAlt)
        }
    }

    /**
     * Same as setUseAlt for Ctrl: only turning it on is reported.
     */
    fun setUseCtrl(useCtrl: Boolean, sticky: Boolean) {
        this.ctrlHeld = useCtrl
        this.ctrlSticky = sticky

        if (useCtrl) {
            notifyKeyEvent(KeyCode.Key_Ctrl, useCtrl)
        }
    }

    /**
     * The background path uses postInvalidate, which queues the redraw and may be called off the
     * UI thread; invalidate must run on the UI thread.
     */
    private fun refreshView(background: Boolean) {
        if (background) {
            postInvalidate()
        } else {
            invalidate()
        }
    }

    /**
     * Returns true when the key was handled here; false sends the key on to character mapping, or
     * lets the framework handle a system key.
     */
    private fun handleSpecialKey(event: KeyEvent): Boolean {
        val cursorMode = session?.emulator?.isApplicationCursorKeys == true
        val keyCode = event.keyCode

        when (keyCode) {
            KeyEvent.KEYCODE_ALT_LEFT -> {
                if (event.metaState and KeyEvent.META_ALT_LEFT_ON.inv() > 0) {
                    altHeld = true
                }
            }

            // The emulator is told first, then CR is sent, followed by LF when line-feed mode is
            // on.
            KeyEvent.KEYCODE_ENTER -> {
                session?.emulator?.enterCursorRow()
                val lineFeedMode = session?.emulator?.isLineFeedMode == true
                session?.sendChar('\r')
                if (lineFeedMode) {
                    session?.sendChar('\n')
                }
            }

            KeyEvent.KEYCODE_MOVE_HOME -> session?.sendSpecialKey(if (cursorMode) KeyCode.Key_Home_APP else KeyCode.Key_Home)
            KeyEvent.KEYCODE_MOVE_END -> session?.sendSpecialKey(if (cursorMode) KeyCode.Key_End_APP else KeyCode.Key_End)
            KeyEvent.KEYCODE_ESCAPE -> session?.sendSpecialKey(KeyCode.Key_Esc)
            KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT -> ctrlHeld = true
            KeyEvent.KEYCODE_PAGE_UP -> session?.sendSpecialKey(KeyCode.Key_Page_Up)
            KeyEvent.KEYCODE_PAGE_DOWN -> session?.sendSpecialKey(KeyCode.Key_Page_Down)

            KeyEvent.KEYCODE_FORWARD_DEL -> session?.sendSpecialKey(KeyCode.Key_Delete)

            // With isCursorBlink set, 'H' is sent with the Ctrl flag on and Alt off; otherwise the
            // BackSpace key code is sent.
            KeyEvent.KEYCODE_DEL -> {
                if (settings?.isCursorBlink == true) {
                    session?.sendKey('H', true, false)
                } else {
                    session?.sendSpecialKey(KeyCode.Key_BackSpace)
                }
            }

            KeyEvent.KEYCODE_F1 -> session?.sendSpecialKey(KeyCode.Key_F1)
            KeyEvent.KEYCODE_F2 -> session?.sendSpecialKey(KeyCode.Key_F2)
            KeyEvent.KEYCODE_F3 -> session?.sendSpecialKey(KeyCode.Key_F3)
            KeyEvent.KEYCODE_F4 -> session?.sendSpecialKey(KeyCode.Key_F4)
            // F5 to F10 use the VT100 variant for VT100 sessions and the xterm variant otherwise;
            // F11 and F12 always use the xterm one.
            KeyEvent.KEYCODE_F5 -> {
                val key = if (session?.sessionType == TerminalType.VT100)
                    KeyCode.Key_F5_VT100 else KeyCode.Key_F5_XTERM
                session?.sendSpecialKey(key)
            }
            KeyEvent.KEYCODE_F6 -> {
                val key = if (session?.sessionType == TerminalType.VT100)
                    KeyCode.Key_F6_VT100 else KeyCode.Key_F6_XTERM
                session?.sendSpecialKey(key)
            }
            KeyEvent.KEYCODE_F7 -> {
                val key = if (session?.sessionType == TerminalType.VT100)
                    KeyCode.Key_F7_VT100 else KeyCode.Key_F7_XTERM
                session?.sendSpecialKey(key)
            }
            KeyEvent.KEYCODE_F8 -> {
                val key = if (session?.sessionType == TerminalType.VT100)
                    KeyCode.Key_F8_VT100 else KeyCode.Key_F8_XTERM
                session?.sendSpecialKey(key)
            }
            KeyEvent.KEYCODE_F9 -> {
                val key = if (session?.sessionType == TerminalType.VT100)
                    KeyCode.Key_F9_VT100 else KeyCode.Key_F9_XTERM
                session?.sendSpecialKey(key)
            }
            KeyEvent.KEYCODE_F10 -> {
                val key = if (session?.sessionType == TerminalType.VT100)
                    KeyCode.Key_F10_VT100 else KeyCode.Key_F10_XTERM
                session?.sendSpecialKey(key)
            }
            KeyEvent.KEYCODE_F11 -> session?.sendSpecialKey(KeyCode.Key_F11_XTERM)
            KeyEvent.KEYCODE_F12 -> session?.sendSpecialKey(KeyCode.Key_F12_XTERM)

            // In normal cursor mode with the word combination held, this returns false, so the key
            // goes on to dispatchKey and KeyMapper instead of sending an arrow.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (cursorMode || !isWordModifierPressed(event)) {
                    val key = if (cursorMode) KeyCode.Key_LeftArrow_APP else KeyCode.Key_LeftArrow
                    session?.sendSpecialKey(key)
                } else {
                    return false
                }
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (cursorMode || !isWordModifierPressed(event)) {
                    val key = if (cursorMode) KeyCode.Key_RightArrow_APP else KeyCode.Key_RightArrow
                    session?.sendSpecialKey(key)
                } else {
                    return false
                }
            }

            KeyEvent.KEYCODE_DPAD_UP -> {
                val key = if (cursorMode) KeyCode.Key_UpArrow_APP else KeyCode.Key_UpArrow
                session?.sendSpecialKey(key)
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                val key = if (cursorMode) KeyCode.Key_DownArrow_APP else KeyCode.Key_DownArrow
                session?.sendSpecialKey(key)
            }

            else -> return false
        }

        return true
    }

    /**
     * Order matters: only down and multiple actions with a session pass. The view is snapped back
     * when scrolled back, the modifier latches are set, special keys are tried, system keys are
     * refused, and the rest are written as characters.
     */
    private fun handleKeyDown(i: Int, event: KeyEvent): Boolean {
        if (!(event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_MULTIPLE)) {
            return false
        }

        if (!hasSession) return false

        val emulator = session?.emulator
        if (emulator != null && !emulator.isScrolledToBottom) {
            emulator.compactBuffer()
            refreshView(true)
        }

        // The latches set here stay on after the event until writeKeys releases them.
        if (event.isCtrlPressed) {
            ctrlHeld = true
        }

        if (event.metaState and KeyEvent.META_ALT_LEFT_ON > 0) {
            altHeld = true
        }

        if (handleSpecialKey(event)) return true

        if (event.isSystem) return false

        return dispatchKey(i, event)
    }

    /**
     * Every character is sent with the current Ctrl and Alt latches, so all characters of a
     * multi-character event share the same modifiers.
     */
    private fun writeKeys(keys: CharArray) {
        Logger.v("--- terminalView writeKey: %s", String(keys))

        for (char in keys) {
            session?.sendKey(char, ctrlHeld, altHeld)
        }

        // A non-sticky latch is released after one batch, and the listener gets status false so
        // any on-screen modifier indicator can follow.
        if (!altSticky && altHeld) {
            altHeld = false
            notifyKeyEvent(KeyCode.Key_Alt, altHeld)
        }

        if (!ctrlSticky && ctrlHeld) {
            ctrlHeld = false
            notifyKeyEvent(KeyCode.Key_Ctrl, ctrlHeld)
        }
    }


    private fun notifyKeyEvent(key: KeyCode, status: Boolean) {
        statusListener?.onTerminalViewStateChanged(this, key, status)
    }

    private fun notifyMouseEvent(mouseMode: Int, x: Int, y: Int) {
        statusListener?.onTerminalViewScrolled(this, mouseMode, x, y)
    }

    private fun notifyUrlsFound(urls: ArrayList<String>, event: MotionEvent) {
        statusListener?.onGestureText(this, urls, event)
    }

    /**
     * ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a whole string in characters; any other event
     * is mapped to one character by KeyMapper. Exceptions are printed and dropped.
     */
    private fun writeKeyEvent(keyCode: Int, event: KeyEvent) {
        try {
            val characters = if (event.action == KeyEvent.ACTION_MULTIPLE
                    && event.keyCode == KeyEvent.KEYCODE_UNKNOWN)
                event.characters.toCharArray() else
                charArrayOf(KeyMapper.mapKey(keyCode, event))
            writeKeys(characters)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * With scaledDensity 2.0 the size must stay between 4 and 144: going from 143 to 144 is
     * accepted, while 145 or 3 is rejected with no change. A value of 0 or missing settings is
     * rejected up front.
     */
    private fun changeFontSize(value: Int) {
        var fontSize = settings?.fontSize ?: 8
        if (fontSize + value == fontSize || settings == null) {
            Logger.error("onFontSizeChange()... Incorrect value of size")
            return
        }

        fontSize += value

        if (fontSize > 72 * scaledDensity) {
            Logger.error("onFontSizeChange()... Incorrect value of size")
            return
        }

        if (fontSize < 2 * scaledDensity) {
            Logger.error("onFontSizeChange()... Incorrect value of size")
            return
        }

        settings?.apply {
            setFontSize(fontSize)
            setTerminalSettings(this)
            updateTerminalSize()

            session?.completionHandler?.reset()
            refreshView(true)

            // The scrollback size follows the font size, for example 144 / 2.0 gives 72.
            session?.setScrollbackSize((fontSize / scaledDensity).toInt())
        }

        // Reached only after a successful change, because every rejection returns earlier.
        statusListener?.onTerminalViewResized(this)
    }
}
