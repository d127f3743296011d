package com.server.auditor.ssh.client.fragments.hostngroups

import android.graphics.Camera
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * The flips of a SwivelCheckView: half a turn about the vertical line at the given x, showing the
 * other side from the quarter turn on.
 */
internal object AnimationFactory {

    private const val FLIP_DURATION = 300L

    fun createFrontToBackAnimation(centerX: () -> Float, sideListener: (DisplaySide) -> Unit): Animation =
        FlipAnimation(centerX, sideListener, DisplaySide.BACK, 1f)

    fun createBackToFrontAnimation(centerX: () -> Float, sideListener: (DisplaySide) -> Unit): Animation =
        FlipAnimation(centerX, sideListener, DisplaySide.FRONT, -1f)

    private class FlipAnimation(
        private val centerX: () -> Float,
        private val sideListener: (DisplaySide) -> Unit,
        private val targetSide: DisplaySide,
        private val direction: Float
    ) : Animation() {

        private val camera = Camera()

        init {
            duration = FLIP_DURATION
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // The second half turns the new side in from the edge, so it is never drawn mirrored.
            val degrees = if (interpolatedTime < 0.5f) {
                // At time 0.25 the view has turned 45 degrees. At 0.5 the angle jumps from 90 to
                // -90 and then falls to 0 by time 1.
                180f * interpolatedTime
            } else {
                // Called on every frame of the second half, not once, so the listener must accept
                // repeated calls.
                sideListener(targetSide)
                180f * interpolatedTime - 180f
            }
            // Read on each frame, so a pivot that changes during the flip is followed.
            val x = centerX()
            // save and restore leave the camera unturned between frames, so each frame turns from
            // zero.
            camera.save()
            camera.rotateY(direction * degrees)
            camera.getMatrix(t.matrix)
            camera.restore()
            // Moving x to the origin before the turn and back after it makes the view turn about
            // the line at x, not about its left edge.
            t.matrix.preTranslate(-x, 0f)
            t.matrix.postTranslate(x, 0f)
        }
    }
}
