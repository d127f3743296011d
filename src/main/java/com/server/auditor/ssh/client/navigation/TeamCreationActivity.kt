/*
 * Hosts CreateTeamFragment and receives its email through StringCallback. Each onResult call first
 * checks connectivity. When online, it shows a progress dialog and sends the
 * team-creation-instructions request on a one-thread background dispatcher. On success it swaps in
 * TeamInvitationSentFragment; on failure it closes with RESULT_CANCELED.
 */
package com.server.auditor.ssh.client.navigation

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Toast
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.keystorage2.ApiKeyStorage
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import com.server.auditor.ssh.client.utils.asyncOnlineChecker
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

class TeamCreationActivity : TransparentStatusBarActivity(), StringCallback {
    /**
     * A single thread, so requests from repeated onResult calls run one after another and never in
     * parallel.
     */
    private val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    private fun lockPortraitOnPhone() {
        // Tablets keep free rotation; portrait is forced only when isTablet is false.
        @SuppressLint("SourceLockedOrientationActivity")
        if (!resources.getBoolean(R.bool.isTablet))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        lockPortraitOnPhone()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.team_creation_activity_layout)

        // Runs on every onCreate, including recreation, so any restored fragment is replaced by a
        // fresh CreateTeamFragment, which refills its field from the activity-scoped view model.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, CreateTeamFragment())
                .commit()
    }

    override fun onResult(email: String) {
        val dialog = ProgressDialogHelper("Sending invite")
        // The main dispatcher makes the dialog, toast and fragment transaction inside launch run
        // on the UI thread, whatever thread the online checker calls back on.
        val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        asyncOnlineChecker { isOnline ->
            scope.launch {
                if (isOnline) {
                    dialog.show(this@TeamCreationActivity)

                    val success = withContext(dispatcher) {
                        // Any exception, such as a failed key load or a network error, becomes
                        // false and reaches the same failure branch as a non-2xx response.
                        try {
                            val storage = TermiusStorage.getInstance().secureStorage
                            val apiKey = ApiKeyStorage.loadApiKey(storage)
                            val service = RetrofitHelper.getAuthSyncRestInterface(apiKey)
                            val call = service.requestTeamCreationInstructions(email)

                            // execute blocks until the response arrives, which is why this block
                            // runs on dispatcher rather than on the main thread.
                            val response = call.execute()

                            return@withContext response.isSuccessful
                        } catch (e: Exception) {
                            return@withContext false
                        }
                    }

                    // Dismissed before branching, so both outcomes close the dialog.
                    dialog.dismiss()
                    if (success) {
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.container, TeamInvitationSentFragment())
                                .commit()
                    } else {
                        // Failure ends the flow: the caller gets RESULT_CANCELED and the activity
                        // closes.
                        Toast.makeText(this@TeamCreationActivity, "Bad request", Toast.LENGTH_SHORT).show()
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                } else {
                    // When offline, no dialog is shown and the activity stays open, so the form
                    // can be submitted again.
                    Toast.makeText(this@TeamCreationActivity, "Network is unreachable! Try later.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun getStatusBarColor(): Int {
        return 1
    }
}
