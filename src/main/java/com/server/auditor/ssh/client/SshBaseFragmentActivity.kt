/*
 * Base activity for screens that share setup and session bookkeeping: it loads the app preferences
 * in onCreate, lets subclasses intercept key events before normal dispatch, inflates content into
 * a common toolbar container, and shows a dialog listing hotkeys with the configured modifier.
 * Lifecycle hooks talk over the event bus: onStart posts a session marker, and onStop posts the
 * closing timeout in milliseconds and broadcasts the send-connections action, unless the app is in
 * the foreground with the screen off. Preferences must be loaded in onCreate before openSearch or
 * postClosingTimeoutEvent read them.
 */
package com.server.auditor.ssh.client

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.callbacks.FileChooserListener
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity
import com.server.auditor.ssh.client.session.model.LongId
import com.server.auditor.ssh.client.session.model.SessionMarker
import com.server.auditor.ssh.client.ui.layout.LayoutUtils
import com.server.auditor.ssh.client.utils.EventBusHolder

abstract class SshBaseFragmentActivity : TransparentStatusBarActivity(), FileChooserListener {
    /**
     * Set in onCreate, so reading it before then throws because it is lateinit; subclasses can
     * also reach it through getKeyValueRepository.
     */
    protected lateinit var insensitiveKeyValueRepository: AppPreferences

    protected fun attachContentView(parentView: View, contentView: ViewGroup) {
        LayoutUtils.applyFullWidth(parentView, contentView)
    }

    companion object {
        /**
         * Returns false only when some running process has foreground importance and a process
         * name equal to the package name; a null process list, or no such match, counts as
         * background.
         */
        fun isAppInBackground(activity: Activity): Boolean {
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningAppProcesses = am.runningAppProcesses
            if (runningAppProcesses != null) {
                val activityPackageName = activity.packageName
                for (runningAppProcess in runningAppProcesses) {
                    if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (runningAppProcess.processName == activityPackageName) {
                            return false
                        }
                    }
                }
            }
            return true
        }
    }

    /**
     * Subclass handling is tried first: when handleKeyEvent returns true the event is consumed and
     * the default dispatch never sees it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (handleKeyEvent(event)) {
            true
        } else super.dispatchKeyEvent(event)
    }

    /**
     * Consumes nothing by default, so every key falls through to the standard dispatch; subclasses
     * override this to claim keys.
     */
    protected open fun handleKeyEvent(event: KeyEvent): Boolean {
        return false
    }

    /**
     * The container layout must be set first because content_frame and rootContentView are looked
     * up in it; the requested layout is inflated as a child of content_frame, and the white
     * background is applied only on non-tablet configurations.
     */
    protected open fun inflateContentLayout(resourceId: Int) {
        setContentView(R.layout.toolbar_scroll_activity_container)
        val contentFrame = findViewById<View>(R.id.content_frame) as ViewGroup
        View.inflate(this, resourceId, contentFrame)
        val rootContentView = findViewById<View>(R.id.rootContentView)
        if (rootContentView != null && !resources.getBoolean(R.bool.isTablet)) {
            setWhiteBackground(rootContentView)
        }
        attachContentView(rootContentView!!, contentFrame)
    }

    private fun setWhiteBackground(view: View) {
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
    }

    /**
     * Builds a hotkey hint dialog rather than a search; the stored hotkey setting picks the
     * modifier label, e.g. a value equal to the ctrl-shift option string shows CTRL+SHIFT, while
     * any other value, including the default, shows CTRL.
     */
    fun openSearch() {
        val builder = AlertDialog.Builder(this)
        builder.setPositiveButton(
            R.string.ok
        ) { dialog, id -> dialog.dismiss() }
        @SuppressLint("InflateParams") val view =
            LayoutInflater.from(this).inflate(R.layout.hotkeys_hint_dialog, null, false)
        builder.setView(view)
        val currentSettingsK = getString(R.string.settings_key_hotkeys_settings)
        val currentSettingsV = getString(R.string.settings_hotkeys_default_value)
        val ctrlShiftK = getString(R.string.settings_hotkeys_use_ctrl_shift)
        val meta =
            insensitiveKeyValueRepository.getString(
                currentSettingsK,
                currentSettingsV
            )
                .let { if (it == ctrlShiftK) "CTRL+SHIFT" else "CTRL" }
        (view.findViewById<View>(R.id.hotkey_meta_1) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_2) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_3) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_4) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_5) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_6) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_7) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_8) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_9) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_10) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_11) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_12) as TextView?)?.text = meta
        (view.findViewById<View>(R.id.hotkey_meta_13) as TextView?)?.text = meta
        val hintsDialog = builder.create()
        hintsDialog.show()
        // Attached after show; any key-down on the dialog view dismisses it and is consumed, while
        // key-up events are not consumed.
        view.setOnKeyListener { _, _, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                hintsDialog.dismiss()
                return@setOnKeyListener true
            }
            false
        }
    }

    protected fun getKeyValueRepository(): AppPreferences {
        return insensitiveKeyValueRepository
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate and before anything reads preferences, since the field is
        // lateinit.
        insensitiveKeyValueRepository = TermiusStorage.getInstance().preferences
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //respond to menu item selection
        return when (item.itemId) {
            // The toolbar home button closes the screen and reports RESULT_CANCELED to the caller.
            android.R.id.home -> {
                setResult(RESULT_CANCELED)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    open fun postClosingTimeoutEvent() {
        // The setting is stored in minutes as a string, with -1 when unset. The unset value gives
        // -60000.
        val timeMinsStr = insensitiveKeyValueRepository.getString(
            "timeClosing", "-1"
        )
        // Example: a stored "5" gives 5 * 60 * 1000 = 300000 ms. The multiply by 60 is still Int
        // and only the final multiply by 1000L is done in Long; a non-numeric string makes
        // parseInt throw NumberFormatException.
        val timeMs =
            Integer.parseInt(timeMinsStr as String) * 60 * 1000L
        EventBusHolder.getEventBus().post(LongId(timeMs))
    }

    open fun postSessionStartEvent() {
        EventBusHolder.getEventBus().post(SessionMarker())
    }

    override fun onStart() {
        super.onStart()
        // Posted after super.onStart on every start, so returning to this activity from another
        // one also posts a new marker.
        postSessionStartEvent()
    }

    override fun onStop() {
        super.onStop()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isScreenOn = pm.isInteractive
        // The timeout and broadcast are skipped only when this app's process is in the foreground
        // and the screen is not interactive; every other combination posts both.
        if (isAppInBackground(this) || isScreenOn) {
            postClosingTimeoutEvent()
            val sendConnectionsIntent =
                Intent("action_send_connections")
            sendBroadcast(sendConnectionsIntent)
        }
    }

    override fun onBackPressed() {
        val manager = supportFragmentManager
        // Back-stack fragments are popped one per press, and the activity finishes only when the
        // stack is empty, without calling super.onBackPressed.
        if (manager.backStackEntryCount > 0) {
            manager.popBackStack()
        } else {
            finish()
        }
    }
}
