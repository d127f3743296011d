/*
 * Dialog click listener that cancels the dialog, whichever button was pressed.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.cancel()
    }
}
