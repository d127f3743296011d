/*
 * Shows a blocking screen once the user's team subscription has expired. showIfNeeded decides from
 * stored account flags whether to launch it and finish the calling activity. On each resume the
 * screen reads the owner flag and values from secure storage, then sets the message and wires the
 * buttons. Logout always returns to the login screen. The action button opens a billing page for
 * owners or a mail composer to the contact for members, and back exits the task.
 */
package com.server.auditor.ssh.client.navigation

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.server.auditor.ssh.client.IdResources
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.app.changepassword.SessionCleaner

class TeamSubscriptionExpiredActivity : TransparentStatusBarActivity() {
    /**
     * Owners get a fixed text; members get a text formatted with messageArg, which is read under
     * the same storage key that showIfNeeded requires to be non-empty.
     */
    private fun updateMessage(isAdmin: Boolean, messageArg: String) {
        if (isAdmin) {
            findViewById<TextView>(IdResources.team_subscription_expired_message).text = getString(R.string.team_subscription_expired_admin_message)
        } else {
            findViewById<TextView>(IdResources.team_subscription_expired_message).text = getString(R.string.team_subscription_expired_member_message, messageArg)
        }
    }

    private fun setupButtons(isAdmin: Boolean, contactEmail: String, secondValue: String, messageArg: String) {
        findViewById<Button>(IdResources.logout_button).setOnClickListener {
            // Signs out before navigating; the action string asks the drawer activity for its
            // login view, and CLEAR_TOP closes anything stacked above that activity if it is
            // already running.
            SessionCleaner.signOutSilently(this)
            val intent = Intent(this, SshNavigationDrawerActivity::class.java)
            intent.action = "VIEW_LOGIN_FRAGMENT"
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }

        if (isAdmin) {
            findViewById<Button>(IdResources.action_button).setText(R.string.team_subscription_expired_admin_button)
            findViewById<Button>(IdResources.action_button).setOnClickListener {
                // Uri.encode escapes the email, so characters such as plus signs or ampersands
                // stay inside the query parameter.
                val url = "https://account.service.example/billing?email=" + Uri.encode(contactEmail)
                val browseIntent = Intent(Intent.ACTION_VIEW)
                browseIntent.data = Uri.parse(url)
                // resolveActivity returns null when no app handles the view intent; the dialog
                // then shows the link itself as its message.
                if (browseIntent.resolveActivity(packageManager) != null) {
                    startActivity(browseIntent)
                } else {
                    AlertDialog.Builder(this)
                            .setTitle(R.string.message_could_not_open_browser)
                            .setMessage(url)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                }
            }
        } else {
            findViewById<Button>(IdResources.action_button).setText(R.string.team_subscription_expired_member_button)
            findViewById<Button>(IdResources.action_button).setOnClickListener {
                // SENDTO with a mailto URI restricts the chooser to mail apps.
                val browseIntent = Intent(Intent.ACTION_SENDTO)
                browseIntent.data = Uri.parse("mailto:$contactEmail")
                try {
                    startActivity(browseIntent)

                } catch (ingored: ActivityNotFoundException) {
                    // When no mail app is installed, the failure is only logged, and the user sees
                    // no message.
                    Crashlytics.logException(ingored)
                }
            }
        }
    }

    private fun lockPortraitOnPhone() {
        @SuppressLint("SourceLockedOrientationActivity")
        if (!resources.getBoolean(R.bool.isTablet))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onBackPressed() {
        // Closes this activity and those below it with the same affinity, so back leaves the app
        // instead of revealing screens behind it.
        finishAffinity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        lockPortraitOnPhone()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.team_subscription_expired_activity_layout)
    }

    /**
     * Reading here instead of in onCreate refreshes the values and replaces the button listeners
     * each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        val isAdmin = TermiusStorage.getInstance().preferences.getBoolean("key_is_team_owner", false)
        // A missing entry returns the empty default, so it becomes an empty string rather than
        // null.
        val contactEmail = String(TermiusStorage.getInstance().secureStorage.get("7465616D5F696E666F5F6F776E6572", ByteArray(0)))
        val secondValue = String(TermiusStorage.getInstance().secureStorage.get("613A0598211F971D19789A57", ByteArray(0)))
        val messageArg = String(TermiusStorage.getInstance().secureStorage.get("7465616D5F696E666F5F6E616D65", ByteArray(0)))

        updateMessage(isAdmin, messageArg)
        setupButtons(isAdmin, contactEmail, secondValue, messageArg)
    }

    override fun getStatusBarColor(): Int {
        return 1
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, TeamSubscriptionExpiredActivity::class.java)
            // CLEAR_TOP reuses an existing instance in the task by closing the activities above
            // it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }

        @JvmStatic
        fun showIfNeeded(activity: Activity): Boolean {
            // A missing preference yields the empty default, which matches neither expired value
            // below.
            val userType = TermiusStorage.getInstance().preferences
                    .getString("key_account_user_type", "") as String

            // Only these two exact user types count as expired; any other value returns false
            // immediately.
            val isExpiredAccount = userType == "Team member expired" || userType == "Team owner expired"
            if (!isExpiredAccount) return false

            val hasStoredInfo = !TextUtils.isEmpty(String(TermiusStorage.getInstance().secureStorage.get(
                    "7465616D5F696E666F5F6E616D65", ByteArray(0))))

            // Defaults to true, so a missing flag counts as inactive.
            val isProModeInactive = TermiusStorage.getInstance().preferences
                    .getBoolean("key_is_pro_mode_inactive", true)

            val isUserProfileReceived: Boolean = TermiusStorage.getInstance().preferences
                    .getBoolean("key_is_user_profile_received", false)

            val isProfileLoaded: Boolean = TermiusStorage.getInstance().isProfileLoaded()
            // All four must hold: for example, an expired member whose profile is received and
            // loaded and whose pro mode is inactive, but who has no stored name, gets false and no
            // screen.
            if (hasStoredInfo && isUserProfileReceived && isProfileLoaded && isProModeInactive) {
                // Show the expired team subscription screen
                start(activity)
                // The caller is finished here, and true tells it that the expired screen has
                // replaced it.
                activity.finish()
                return true
            }

            return false
        }
    }
}
