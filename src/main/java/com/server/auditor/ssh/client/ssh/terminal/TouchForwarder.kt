/*
 * Forwards each touch event on the view to the gesture detector and returns its consumed result
 * unchanged.
 */
package com.server.auditor.ssh.client.ssh.terminal

import android.view.MotionEvent
import android.view.View
import ui.touch.gesture.TouchGestureDetector

internal class TouchForwarder(private val forwarder: TouchGestureDetector) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean = forwarder.onTouchEvent(event)
}
