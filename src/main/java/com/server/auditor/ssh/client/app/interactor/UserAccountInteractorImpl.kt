/*
 * Works out which kind of account the user has and publishes it as LiveData for observers. The
 * account type string and the period dates come from AppPreferences, and the presence of a value
 * in SecureStorage decides between a free account and the typed ones. getState shows a placeholder
 * at once, computes the real state on a background coroutine, and only then starts listening for
 * preference changes. Each relevant change cancels any pending computation and posts a new state,
 * until refresh unregisters the listener. For the "Trial expired" and "GitHub student expired"
 * types, the callback may also be told to refresh on the main thread.
 */
package com.server.auditor.ssh.client.app.interactor

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.crashlytics.android.Crashlytics
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage
import com.server.auditor.ssh.client.models.AccountState
import com.server.auditor.ssh.client.models.ExpiredState
import com.server.auditor.ssh.client.models.ExpiredSubscription
import com.server.auditor.ssh.client.models.FreeAccount
import com.server.auditor.ssh.client.models.PremiumAccount
import com.server.auditor.ssh.client.models.ProAccount
import com.server.auditor.ssh.client.models.StudentAccount
import com.server.auditor.ssh.client.models.TeamMemberAccount
import com.server.auditor.ssh.client.models.TrialAccount
import com.server.auditor.ssh.client.utils.DateTimeUtils
import java.text.ParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserAccountInteractorImpl(private val userAccountRepository: AppPreferences,
                                private val keyValueStorage: SecureStorage,
                                private val callback: UserTypeSource.Refreshable) : UserTypeSource {

    /**
     * SupervisorJob lets one failed launch end without cancelling the scope, so later
     * recomputations can still start.
     */
    private val job = SupervisorJob()
    /**
     * Dispatchers.Default keeps preference and storage reads off the main thread; results
     * therefore go out through postValue.
     */
    private val scope = CoroutineScope(Dispatchers.Default + job)
    private val accountLiveData = MutableLiveData<AccountState>()
    private var refreshJob: Job? = null
    /**
     * Set after the first getState so the placeholder TrialAccount is pushed only once and later
     * calls keep the last real state visible.
     */
    private var accountLoaded = false

    /**
     * Only changes to the server time or the user type trigger a recompute; other keys are
     * ignored.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "key_account_now" || key == "key_account_user_type") {
            // Cancelling first means that, when changes arrive quickly, only the newest
            // computation normally gets to post its result.
            refreshJob?.cancel()
            refreshJob = scope.launch {
                accountLiveData.postValue(createSpecificUserAccount())
                refreshJob = null
            }
        }
    }

    // Share of the account period that is still left, in percent.
    private fun getPeriodPercent(): Int {
        val periodFrom = userAccountRepository.getString("key_user_account_period_from", "") as String
        val periodUntil = userAccountRepository.getString("key_user_account_period_until", "") as String

        try {
            if (periodFrom.isNotEmpty()) {
                val currentTime = System.currentTimeMillis()
                // The two parts sum to until minus from. For example, with from at day 0, until at
                // day 100 and now at day 25, the parts are 25 and 75, the full period is 100 and
                // the result is 75.
                val msTillStart = currentTime - DateTimeUtils.parseIsoDateMillis(periodFrom)
                val msTillEnd = DateTimeUtils.parseIsoDateMillis(periodUntil) - currentTime
                val fullPeriod = msTillStart + msTillEnd
                // This equals msTillEnd, so a period that has already ended gives 0 rather than a
                // negative percent.
                val passedPeriod = fullPeriod - msTillStart

                return if (passedPeriod > 0) {
                    val percent = 100f * msTillEnd.toFloat() / fullPeriod.toFloat()
                    percent.toInt()
                } else 0
            }
        } catch (e: ParseException) {
            Crashlytics.logException(e)
        }

        // Reached when there is no start date or a date fails to parse, so the bar shows as full.
        return 100
    }

    /**
     * Returns whole hours left, truncated, or -1 when the period is over or a date cannot be
     * parsed.
     */
    private fun getHoursUntilExpiry(): Long {
        val periodUntil = userAccountRepository.getString("key_user_account_period_until", "") as String
        val currentDate = userAccountRepository.getString("key_account_now", "") as String
        var hours = -1L

        try {
            // The stored server time is preferred over the device clock when present, so a wrong
            // device clock does not skew the count.
            val diff: Long = if (currentDate.isNotEmpty()) {
                DateTimeUtils.parseIsoDateMillis(periodUntil) - DateTimeUtils.parseIsoDateMillis(currentDate)
            } else {
                DateTimeUtils.parseIsoDateMillis(periodUntil) - System.currentTimeMillis()
            }

            if (diff > 0)
                hours = diff / 1000L / 60L / 60L
        } catch (e: ParseException) {
            Crashlytics.logException(e)
        }

        return hours
    }

    private fun getDaysUntilExpiry(): Long {
        val periodUntil = userAccountRepository.getString("key_user_account_period_until", "") as String
        val currentDate = userAccountRepository.getString("key_account_now", "") as String
        // Stays 0 when there is no end date or the period has passed; it is set to -1 only when
        // parsing fails.
        var days = 0L

        if (periodUntil.isNotEmpty()) {
            try {
                val diff: Long = if (currentDate.isNotEmpty()) {
                    DateTimeUtils.parseIsoDateMillis(periodUntil) - DateTimeUtils.parseIsoDateMillis(currentDate)
                } else {
                    DateTimeUtils.parseIsoDateMillis(periodUntil) - System.currentTimeMillis()
                }

                if (diff > 0)
                    // Adds one to the millisToDays result, so any time left in the final day still
                    // counts as a day.
                    days = DateTimeUtils.millisToDays(diff) + 1L
            } catch (e: ParseException) {
                days = -1L
                Crashlytics.logException(e)
            }
        }

        return days
    }


    override fun getState(): LiveData<AccountState> {
        if (!accountLoaded) {
            // LiveData.setValue must run on the main thread, so getState is expected to be called
            // there.
            accountLiveData.value = TrialAccount()
            accountLoaded = true
        }
        refreshJob = scope.launch {
            accountLiveData.postValue(createSpecificUserAccount())
            refreshJob = null
            // The listener is registered only after the first computation has been posted, so
            // changes made before that are covered by that first read.
            userAccountRepository.registerOnSharedPreferenceChangeListener(preferenceListener)
        }
        return accountLiveData
    }

    override fun refresh() {
        // After this, preference changes no longer update the state until getState registers the
        // listener again.
        userAccountRepository.unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }

    private suspend fun createSpecificUserAccount(): AccountState {
        val userType = userAccountRepository.getString("key_account_user_type", "")
        val userAccountType = when {
            // An empty byte array (the default when nothing is stored) forces FreeAccount whatever
            // the stored user type says.
            keyValueStorage.get("613A0598211F971D19789A57", byteArrayOf()).isEmpty() -> FreeAccount()
            else -> when (userType) {

                "Trial" -> {
                    val daysLeft = getDaysUntilExpiry()
                    val hoursLeft = getHoursUntilExpiry()
                    val percentLeft = getPeriodPercent()
                    ExpiredSubscription(true, daysLeft, hoursLeft, percentLeft)
                }
                "Premium" -> {
                    val daysLeft = getDaysUntilExpiry()
                    val hoursLeft = getHoursUntilExpiry()
                    val percentLeft = getPeriodPercent()

                    timber.log.Timber.d("account type is premium days=$daysLeft, hours=$hoursLeft, percent=$percentLeft")

                    PremiumAccount(true, daysLeft, hoursLeft, percentLeft)
                }
                "Premium expired" -> {

                    timber.log.Timber.d("account type is premium expired")

                    // Expired variants use fixed values: -1 days, 0 hours and 0 percent.
                    PremiumAccount(false, -1, 0, 0)
                }
                "Team owner" -> {
                    val daysLeft = getDaysUntilExpiry()
                    val hoursLeft = getHoursUntilExpiry()
                    val percentLeft = getPeriodPercent()
                    // The stored bytes are decoded as UTF-8; a missing entry falls back to an
                    // empty array and so gives an empty name.
                    val name = String(TermiusStorage.getInstance().secureStorage.get("7465616D5F696E666F5F6E616D65", byteArrayOf()), Charsets.UTF_8)
                    ExpiredState(true, daysLeft, hoursLeft, percentLeft, name)
                }
                "Team owner expired" -> {
                    val name = String(TermiusStorage.getInstance().secureStorage.get("7465616D5F696E666F5F6E616D65", byteArrayOf()), Charsets.UTF_8)
                    ExpiredState(false, -1, 0, 0, name)
                }
                "Team member" -> {
                    val daysLeft = getDaysUntilExpiry()
                    val hoursLeft = getHoursUntilExpiry()
                    val percentLeft = getPeriodPercent()
                    val name = String(TermiusStorage.getInstance().secureStorage.get("7465616D5F696E666F5F6E616D65", byteArrayOf()), Charsets.UTF_8)
                    val owner = String(TermiusStorage.getInstance().secureStorage.get("7465616D5F696E666F5F6F776E6572", byteArrayOf()), Charsets.UTF_8)
                    TeamMemberAccount(true, daysLeft, hoursLeft, percentLeft, name, owner)
                }
                "Team member expired" -> {
                    val name = String(TermiusStorage.getInstance().secureStorage.get("7465616D5F696E666F5F6E616D65", byteArrayOf()), Charsets.UTF_8)
                    val owner = String(TermiusStorage.getInstance().secureStorage.get("7465616D5F696E666F5F6F776E6572", byteArrayOf()), Charsets.UTF_8)
                    TeamMemberAccount(false, -1, 0, 0, name, owner)
                }
                "Trial expired" -> {
                    // This may suspend while the callback runs on the main thread, so the callback
                    // fires before the expired state is posted.
                    handleGetTrialStatusRequest()
                    ExpiredSubscription(false, -1, 0, 0)
                }
                "GitHub student" -> {
                    val daysLeft = getDaysUntilExpiry()
                    val hoursLeft = getHoursUntilExpiry()
                    val percentLeft = getPeriodPercent()
                    StudentAccount(true, daysLeft, hoursLeft, percentLeft)
                }
                "GitHub student expired" -> {
                    handleGetTrialStatusRequest()
                    StudentAccount(false, -1, 0, 0)
                }
                "Free" -> ProAccount()
                "" -> TrialAccount()
                else -> TrialAccount()
            }
        }

        timber.log.Timber.d("account type is $userAccountType")

        return userAccountType
    }

    // Notifies the callback on the main thread once the period has ended and the promo was not shown yet.
    private suspend fun handleGetTrialStatusRequest() {
        val utc = userAccountRepository.getString("key_user_account_period_until", "") as String
        // Unlike the other date helpers, this parse is not wrapped in a ParseException catch.
        val trialFinishTime = DateTimeUtils.parseUtcMillis(utc)
        val currentDate = System.currentTimeMillis()

        // Only the presence of the key is checked; its stored value is never read.
        if (!userAccountRepository.contains("IS_TRIAL_PROMO_SHOWED") && trialFinishTime <= currentDate) {
            withContext(Dispatchers.Main) {
                callback.onRefresh()
            }
        }
    }
}
