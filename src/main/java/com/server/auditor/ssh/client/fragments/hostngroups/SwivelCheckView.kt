/*
 * A ViewFlipper that also acts as a Checkable, inflating its children from a merge layout and
 * showing the one whose index matches a DisplaySide. An animated change updates the checked flag
 * at once, then starts a prebuilt flip animation that switches the shown child through a callback.
 * An unanimated change switches the child directly.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.ViewFlipper
import com.server.auditor.ssh.client.R

class SwivelCheckView(
    context: Context,
    attrs: AttributeSet
) : ViewFlipper(context, attrs), Checkable {

    // Read by the flip animations when they run, so the current width is used
    private val widthProvider = {
        width * 0.5f
    }

    /**
     * Given to both animations as the callback that changes the shown child. The animations never
     * touch the checked flag.
     */
    private val displaySideListener = { displaySide: DisplaySide ->
        setDisplaySide(displaySide)
    }

    private val frontToBackAnimation =
        AnimationFactory.createFrontToBackAnimation(widthProvider, displaySideListener)
    private val backToFrontAnimation =
        AnimationFactory.createBackToFrontAnimation(widthProvider, displaySideListener)

    /**
     * Logical state. It changes as soon as setChecked runs, before any flip animation ends.
     */
    private var checked = false

    init {
        inflate(context, R.layout.merge_swivel_check, this)
    }

    private fun setDisplaySide(side: DisplaySide) {
        if (displayedChild == side.value) {
            return
        }

        displayedChild = side.value
    }

    override fun isChecked(): Boolean {
        return checked
    }

    /**
     * With shouldPlayAnimation false, this shows BACK for true or FRONT for false and sets the
     * flag even if it already matches, so the view and the flag are brought back in line.
     */
    fun setChecked(isChecked: Boolean, shouldPlayAnimation: Boolean = true) {
        if (shouldPlayAnimation) {
            setChecked(isChecked)
        } else {
            setDisplaySide(if (isChecked) DisplaySide.BACK else DisplaySide.FRONT)
            checked = isChecked
        }
    }

    override fun toggle() {
        setChecked(!checked)
    }

    override fun setChecked(checked: Boolean) {
        // Returns early when the state is unchanged, so repeated calls never replay a flip.
        if (checked == this.checked) return
        if (checked) {
            this.checked = true
            startAnimation(frontToBackAnimation)
        } else {
            this.checked = false
            startAnimation(backToFrontAnimation)
        }
    }
}
