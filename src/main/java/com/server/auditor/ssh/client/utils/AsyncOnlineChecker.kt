/*
 * Checks the device's active network on a background dispatcher, then hands the online result to
 * the callback on the main thread.
 */
package com.server.auditor.ssh.client.utils

import android.content.Context
import android.net.ConnectivityManager
import com.server.auditor.ssh.client.app.TermiusApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun asyncOnlineChecker(callback: (isOnline: Boolean) -> Unit) {
    val context = TermiusApplication.getTermiusAppContext()
    // The connectivity lookup runs on Dispatchers.Default, and only the callback is switched back
    // to Main.
    CoroutineScope(Dispatchers.Default).launch {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        withContext(Dispatchers.Main) {
            // Reports false when there is no active network, and true only when one exists and is
            // connected.
            callback.invoke(networkInfo != null && networkInfo.isConnected)
        }
    }
}
