/*
 * Decides, when the app returns to the foreground or the user acts, whether to show the PIN screen
 * or just refresh the stored last-activity time. All three methods read and write the same secure
 * storage and decode stored bytes as UTF-8 text. checkLockTimeout either records a timestamp or
 * hands off to checkPinRequired, depending on the "on PIN page" flag. checkPinRequired compares
 * the stored timeout and last-activity time with the current time. updateLastActivity does the
 * same timestamp write, but returns early when both PIN and pattern hold their disabled markers.
 */
package com.server.auditor.ssh.client.pincode

import android.content.Context
import android.content.Intent
import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.crypto.CryptoHelper
import com.server.auditor.ssh.client.utils.asyncOnlineChecker

class PinCodeGuard {

    /**
     * Reads the lock state, may start a background sync, then takes the first matching branch of
     * the final when: either refresh the last activity time or launch the PIN screen.
     */
    fun checkPinRequired(context: Context) {
        val secureStorage = TermiusStorage.getInstance().secureStorage
        // Sets the "on PIN page" flag to true before launching, so later checks see the PIN page
        // as active. NEW_TASK is needed because an application Context, not an Activity, starts
        // the screen.
        val startPinPage = {
            secureStorage.put("", "true".toByteArray())
            val intent = Intent(context.applicationContext, PinScreenActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                action = "pin_screen_action_enter"
            }
            context.applicationContext.startActivity(intent)
        }
        val updateLastActivity = {
            secureStorage.put("", "false".toByteArray())
            secureStorage.put("", System.currentTimeMillis().toString().toByteArray())
        }
        val current = System.currentTimeMillis()
        val currentPin = secureStorage.get("", byteArrayOf())
        val currentLockPattern = secureStorage.get("", byteArrayOf())
        // A stored value counts as disabled only if it equals the hash of the marker text and is
        // non-empty, so a missing value (the empty default) counts as enabled.
        val isPinCodeDisabled = currentPin.contentEquals(CryptoHelper.hashSecret("disabled_pin_code").toByteArray())
                && currentPin.contentEquals(byteArrayOf()).not()
        val isLockPatternDisabled = currentLockPattern.contentEquals(CryptoHelper.hashPattern("disabled_lock_pattern").toByteArray())
                && currentLockPattern.contentEquals(byteArrayOf()).not()
        val pinTimeoutStr = (secureStorage.get("", "0".toByteArray()).toString(Charsets.UTF_8).toLongOrNull() ?: 0L).toString()
        val isOnPinPage = secureStorage.get("", "true".toByteArray()).toString(Charsets.UTF_8)
        // A missing or short value takes the first branch and counts as being on the PIN page; the
        // default "true" has 4 characters, which is under 24. Otherwise the text from index 20 on
        // is parsed with toBoolean, which is true only for "true" in any letter case.
        val isOnPinCodePage = when {
            isOnPinPage.length < 4 * 6 || isOnPinPage.subSequence(0, 4 * 5) != "" -> true
            else -> isOnPinPage.subSequence(IntRange(4 * 5, isOnPinPage.length - 1)).toString().toBoolean()
        }
        val lastActivity = secureStorage.get("", "0".toByteArray()).toString(Charsets.UTF_8).toLongOrNull() ?: 0L
        // The timeout is in minutes. For example, lastActivity 1_000_000 with timeout 5 gives a
        // deadline of 1_000_000 + 5 * 60000 = 1_300_000.
        val lastActivityTimeout = lastActivity + pinTimeoutStr.toInt() * 60000L;
        // The sync is requested only when PIN and sync are both enabled and the checker reports
        // being online. It runs separately from the lock decision below.
        if (TermiusStorage.getInstance().isPinCodeEnabled() && TermiusStorage.getInstance().isSyncEnabled()) {
            asyncOnlineChecker {
                if (it) {
                    AdapterRegistry.getInstance().syncServiceHelper.startProfileAndBulkSync()
                }
            }
        }
        when {
            // Stays unlocked and refreshes the time only if not on the PIN page, the app reports
            // itself locked, and the deadline has not yet passed.
            !isOnPinCodePage && TermiusApplication.isAppLocked() && current < lastActivityTimeout -> updateLastActivity()
            isPinCodeDisabled && isLockPatternDisabled -> updateLastActivity()
            // Any normalised timeout other than "31" opens the PIN screen here; "31" falls through
            // to a plain refresh.
            pinTimeoutStr != "31" -> startPinPage()
            else -> updateLastActivity()
        }
    }

    /**
     * When not on the PIN page, only the timestamp is stored; otherwise the full check in
     * checkPinRequired runs.
     */
    fun checkLockTimeout(context: Context) {
        val secureStorage = TermiusStorage.getInstance().secureStorage
        val isOnPinPage = secureStorage.get("", "true".toByteArray()).toString(Charsets.UTF_8)
        val isOnPinCodePage = when {
            isOnPinPage.length < 4 * 6 || isOnPinPage.subSequence(0, 4 * 5) != "" -> true
            else -> isOnPinPage.subSequence(IntRange(4 * 5, isOnPinPage.length - 1)).toString().toBoolean()
        }
        val isSuspend = isOnPinCodePage.not()
        if (isSuspend) {
            secureStorage.put("", System.currentTimeMillis().toString().toByteArray())
        } else {
            checkPinRequired(context)
        }
    }

    /**
     * Unlike checkPinRequired, this method has no empty-value guard on the disabled checks, and it
     * never launches the PIN screen.
     */
    fun updateLastActivity(context: Context) {
        val secureStorage = TermiusStorage.getInstance().secureStorage
        val currentPin = secureStorage.get("", byteArrayOf())
        val currentLockPattern = secureStorage.get("", byteArrayOf())
        val isPinCodeDisabled = currentPin.contentEquals(CryptoHelper.hashSecret("disabled_pin_code").toByteArray())
        val isLockPatternDisabled = currentLockPattern.contentEquals(CryptoHelper.hashPattern("disabled_lock_pattern").toByteArray())
        if (isPinCodeDisabled && isLockPatternDisabled) {
            return
        }

        val isOnPinPage = secureStorage.get("", "true".toByteArray()).toString(Charsets.UTF_8)
        val isOnPinCodePage = when {
            isOnPinPage.length < 4 * 6 || isOnPinPage.subSequence(0, 4 * 5) != "" -> true
            else -> isOnPinPage.subSequence(IntRange(4 * 5, isOnPinPage.length - 1)).toString().toBoolean()
        }
        val isSuspend = isOnPinCodePage.not()
        if (isSuspend) {
            secureStorage.put("", System.currentTimeMillis().toString().toByteArray())
        }
    }
}
