/*
 * Shows a zxcvbn password strength as three coloured segments. Every constructor inflates the
 * layout into this view and collects the three segment views, which setStrength needs. setStrength
 * maps the score to a drawable and a segment count, then paints that many segments and resets the
 * rest to the empty background.
 */
package com.server.auditor.ssh.client.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.nulabinc.zxcvbn.Strength
import com.server.auditor.ssh.client.R

class PasswordStrengthBar : LinearLayout {

    private lateinit var viewArray: Array<View>

    private fun initViews() {
        // Inflating with this as parent returns this view itself, so the segment lookups search
        // its children. All segments start out empty.
        val view: View? = (LayoutInflater.from(context)).inflate(R.layout.password_strength_bar_layout, this)
        val layout: LinearLayout = view as LinearLayout
        viewArray = arrayOf(
                layout.findViewById<View>(R.id.view1) as View,
                layout.findViewById<View>(R.id.view2) as View,
                layout.findViewById<View>(R.id.view3) as View
        )
        for (i in viewArray.indices) {
            viewArray[i].setBackgroundResource(R.drawable.pass_strength_bg)
        }
    }

    constructor(context: Context?) : super(context) {
        initViews()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initViews()
    }

    /**
     * A null or empty password lights no segments. Scores 0–2 give one red segment, score 3 gives
     * two yellow ones, and any other score, such as 4, gives all three green.
     */
    fun setStrength(strength: Strength) {
        val score: Int = strength.score
        val color: Int
        color = if (strength.password == null || strength.password.length == 0) {
            R.drawable.pass_strength_bg
        } else if (score < 0 || 2 < score) {
            if (score == 3)
                R.drawable.pass_strength_yellow
            else
                R.drawable.pass_strength_green
        } else {
            R.drawable.pass_strength_red
        }
        val nmbr: Int
        nmbr = if (strength.password == null || strength.password.length == 0) {
            0
        } else if (score < 0 || 2 < score) {
            if (score == 3) 2 else 3
        } else {
            1
        }
        // Segments from index nmbr upward are reset, so a lower score clears colours left by a
        // higher one.
        for (i in viewArray.indices) {
            if (i < nmbr) viewArray[i].setBackgroundResource(color) else viewArray[i].setBackgroundResource(R.drawable.pass_strength_bg)
        }
    }

    companion object

}
