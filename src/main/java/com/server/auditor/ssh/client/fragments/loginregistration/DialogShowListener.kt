/*
 * Colors an AlertDialog's buttons once it is shown: the positive button gets the accent color and
 * the negative button gets black_alpha_54. It holds the dialog itself because the buttons can be
 * fetched only after the dialog is created. Register it with setOnShowListener before calling
 * show().
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.server.auditor.ssh.client.R

internal class DialogShowListener(private val dialog: AlertDialog,
                                  private val activity: FragmentActivity
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(
                ContextCompat.getColor(
                    activity,
                    R.color.accent
                )
            )

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(
                ContextCompat.getColor(
                    activity,
                    R.color.black_alpha_54
                )
            )
    }
}
