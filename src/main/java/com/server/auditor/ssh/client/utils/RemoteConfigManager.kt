/*
 * Loads Firebase Remote Config and calls goFurther once it is ready to move on. Call start first:
 * it installs the XML defaults and then branches on the onboarding flag. Users who have passed
 * onboarding activate the values fetched earlier, start a new fetch in the background and continue
 * at once. Other users wait for fetchAndActivate, racing it against a timeout. navigationStarted
 * ensures that only the first of completion, failure or timeout navigates.
 */
package com.server.auditor.ssh.client.utils

import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.app.migration.AccountExperimentHelper
import com.server.auditor.ssh.client.onboarding.WelcomeActivity
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RemoteConfigManager {

    /**
     * A SupervisorJob keeps one failed child from cancelling its siblings, and the Main dispatcher
     * runs goFurther on the main thread.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * The coroutine started by initialization; the fetch listeners go ahead only while it is
     * non-null and not cancelled.
     */
    private var initJob: Job? = null

    /**
     * Shared by the fetch completion, fetch failure and timeout paths; getAndSet(true) lets only
     * the first caller through.
     */
    private val navigationStarted = AtomicBoolean(false)

    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * Cancels every coroutine still running in scope, including the timeout, but does not remove
     * task listeners already registered.
     */
    fun cancel() {
        job.cancel()
    }

    fun start(goFurther: () -> Unit) {
        // Defaults go in first so that getters return the XML values before any fetch lands;
        // initialization runs whether this succeeds or fails.
        var task: Task<Void> = remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        task.addOnSuccessListener(
            OnSuccessListener<Void> { initialization(goFurther) }
        )
        task.addOnFailureListener(object: OnFailureListener {
            override fun onFailure(it: Exception) {
                initialization(goFurther)
            }
        })
    }

    /**
     * Reads the onboarding flag inside a coroutine on the main thread and keeps its Job in initJob
     * for the listeners to check.
     */
    fun initialization(goFurther: () -> Unit) {
        initJob = scope.launch {
            val preferences = TermiusStorage.getInstance().preferences
            val hasPassedOnboarding = preferences.getBoolean(WelcomeActivity.onboardingFlag, false)
            if (hasPassedOnboarding) {
                fetchConfigAndContinue(goFurther)
            } else {
                fetchConfigAndActivate(goFurther)
            }

        }
    }

    /**
     * Used before onboarding: it sets the minimum fetch interval, then waits on the instant fetch
     * even if the settings call failed.
     */
    private fun fetchConfigAndActivate(goFurther: () -> Unit) {
        val configSettingsBuilder = FirebaseRemoteConfigSettings.Builder()
        configSettingsBuilder.setMinimumFetchIntervalInSeconds(REMOTE_CONFIG_CACHE_EXPIRATION)
        val configSettings: FirebaseRemoteConfigSettings = configSettingsBuilder.build()

        var task: Task<Void> = remoteConfig.setConfigSettingsAsync(configSettings)
        task.addOnSuccessListener(
            OnSuccessListener<Void> { fetchConfigInstantStrategy(goFurther) }
        )

        task.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(it: Exception) {
                fetchConfigInstantStrategy(goFurther)
            }
        })
    }

    /**
     * Used after onboarding: it applies the same settings, then activates the stored values
     * whether or not the settings call succeeded.
     */
    private fun fetchConfigAndContinue(goFurther: () -> Unit) {
        val configSettingsBuilder = FirebaseRemoteConfigSettings.Builder()
        configSettingsBuilder.setMinimumFetchIntervalInSeconds(REMOTE_CONFIG_CACHE_EXPIRATION)
        val configSettings: FirebaseRemoteConfigSettings = configSettingsBuilder.build()

        var task: Task<Void> = remoteConfig.setConfigSettingsAsync(configSettings)
        task.addOnSuccessListener(
            OnSuccessListener<Void> { activateConfig(goFurther) }
        )

        task.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(it: Exception) {
                activateConfig(goFurther)
            }
        })
    }

    private fun activateConfig(goFurther: () -> Unit) {
        // activate applies the most recently fetched values; both outcomes fall through to
        // activateLocally, so goFurther is always reached.
        val task = FirebaseRemoteConfig.getInstance().activate()
        task.addOnSuccessListener(object : OnSuccessListener<Boolean> {
            override fun onSuccess(it: Boolean?) {
                timber.log.Timber.d("RequiredAccountExperiment remote config updated: [${AccountExperimentHelper.instance.getRequiredAccountExperiment()}]")
                activateLocally(goFurther)
            }
        })

        task.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(it: Exception) {
                Crashlytics.logException(it)
                activateLocally(goFurther)
            }
        })
    }

    private fun fetchConfigInstantStrategy(goFurther: () -> Unit) {
        timber.log.Timber.d("fetch started, wait before perform forward navigation")
        val task = FirebaseRemoteConfig.getInstance().fetchAndActivate()
        task.addOnCompleteListener(object : OnCompleteListener<Boolean> {
            override fun onComplete(it: Task<Boolean>) {
                // The initJob check comes first and short-circuits, so a missing or cancelled job
                // leaves navigationStarted untouched.
                if (initJob?.isCancelled == false && !navigationStarted.getAndSet(true)) {
                    timber.log.Timber.d("fetch has done, perform forward navigation")

                    val preferences = TermiusStorage.getInstance().preferences
                    val experimentEventSent = preferences.getBoolean("is_required_account_experiment_event_sent", false)
                    val remoteConfigExperimentValue = AccountExperimentHelper.instance.getRequiredAccountExperiment()

                    // The analytics event is sent at most once, guarded by a stored flag. A
                    // non-empty value other than the two known names still sets the flag without
                    // tracking anything.
                    if (remoteConfigExperimentValue.isNotEmpty() && !experimentEventSent) {
                        when (remoteConfigExperimentValue) {
                            "AccountIsRequired" -> {
                                AvoAnalytics.trackRequiredSignUpExperimentStarted(AvoAnalytics.RequiredSignUpExperiment.ACCOUNT_IS_REQUIRED)
                            }
                            "AccountIsNotRequired" -> {
                                AvoAnalytics.trackRequiredSignUpExperimentStarted(AvoAnalytics.RequiredSignUpExperiment.ACCOUNT_IS_NOT_REQUIRED)
                            }
                        }

                        val editor = TermiusStorage.getInstance().preferences.edit()
                        editor.putBoolean("is_required_account_experiment_event_sent", true)
                        editor.apply()
                    }
                    timber.log.Timber.d("RequiredAccountExperiment remote config: [${remoteConfigExperimentValue}]")

                    goFurther.invoke()
                }
            }
        })

        task.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(it: Exception) {
                timber.log.Timber.e(it)
                Crashlytics.logException(it)
                // A failed fetch still navigates, but only if no other path has done so already.
                if (initJob?.isCancelled == false && !navigationStarted.getAndSet(true)) {
                    timber.log.Timber.d("fetch has failed, perform forward navigation")
                    goFurther.invoke()
                }
            }
        })

        // Fall back to navigation if the fetch does not finish in time
        scope.launch {
            // Runs in scope, so cancel() stops it. With FETCH_TIMEOUT_MILLIS = 5000, goFurther
            // runs after 5 s if neither fetch listener has claimed navigation.
            delay(FETCH_TIMEOUT_MILLIS)
            // Once the flag is set here, a fetch that finishes later cannot navigate a second
            // time.
            if (!navigationStarted.getAndSet(true)) {
                initJob?.cancel()
                timber.log.Timber.d("timeout has triggered, perform forward navigation")
                goFurther.invoke()
            }
        }
    }

    private fun activateLocally(goFurther: () -> Unit) {
        // Fetched values are stored for a later activate; only failures are logged, and goFurther
        // does not wait for the fetch.
        FirebaseRemoteConfig.getInstance().fetch().addOnFailureListener(OnFailureListener { Crashlytics.logException(it) })
        goFurther.invoke()
    }

    companion object {
        /**
         * Minimum time between remote fetches in seconds: 960 s is 16 minutes.
         */
        private const val REMOTE_CONFIG_CACHE_EXPIRATION = 960L
        private const val FETCH_TIMEOUT_MILLIS = 5000L
    }
}
