/*
 * Holds one shared feature-flag client from the Split SDK, rebuilds it on request and then runs a
 * continuation once the client is ready or waiting ends. initSplitClient destroys any previous
 * client and derives a user key from stored preferences. It then builds the client and sends three
 * signals into a single SplitInitCallback: the SDK ready event, the ready-timed-out event and a
 * three-second coroutine timer. That callback shares an AtomicBoolean and the timer job, so the
 * continuation runs at most once, whichever signal comes first. getSplitClient returns null while
 * no build has succeeded.
 */
package com.server.auditor.ssh.client.app

import android.text.TextUtils
import com.crashlytics.android.Crashlytics
import com.server.auditor.ssh.client.R
import io.split.android.client.SplitClient
import io.split.android.client.SplitClientConfig
import io.split.android.client.SplitFactoryBuilder
import io.split.android.client.api.Key
import io.split.android.client.events.SplitEvent
import io.split.android.client.events.SplitEventTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.URISyntaxException
import java.util.UUID
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

object SplitClientManager {

    private var splitClient: SplitClient? = null

    fun getSplitClient(): SplitClient? {
        return splitClient
    }

    /**
     * Destroys the current client before dropping the reference, so a rebuild never leaves the old
     * instance running.
     */
    private fun releaseSplitClient() {
        splitClient?.destroy()
        splitClient = null
    }

    /**
     * goFurther is called exactly once per call. It runs on the first of three signals: the client
     * is already ready, a ready or timed-out event fires, or the three-second timer expires. If
     * building throws, only the timer remains, so goFurther runs about three seconds later and
     * getSplitClient returns null.
     */
    fun initSplitClient(goFurther: () -> Unit) {
        val coroutineScope = CoroutineScope(SupervisorJob())
        val completed = AtomicBoolean(false)
        val timeoutTrigger: Ref.ObjectRef<Job?> = Ref.ObjectRef()
        val splitInitCallback = SplitInitCallback(
            completed,
            timeoutTrigger,
            goFurther
        )
        // Continue anyway if the client is not ready within three seconds
        timeoutTrigger.element = coroutineScope.launch {
            delay(3000)
            splitInitCallback.complete(true)
        }

        // Runs after the timer is armed, so even a slow teardown or build still ends in goFurther.
        releaseSplitClient()

        if (splitClient == null) {
            val startTime = System.currentTimeMillis()

            val keyValueRepository = TermiusStorage.getInstance().preferences
            val user_id = keyValueRepository.getInt("user_profile_user_id", -1)
            var userKey = keyValueRepository.getString(TermiusApplication.USER_UUID_KEY, "")
            // A stored numeric user id wins over the stored UUID. For example, an id of 42 gives
            // the key "42", and -1 means no id is stored.
            if (user_id != -1) {
                userKey = user_id.toString()
            }

            // When neither an id nor a UUID exists, a random UUID is generated and saved, so later
            // calls reuse the same key.
            if (TextUtils.isEmpty(userKey)) {
                userKey = UUID.randomUUID().toString()
                keyValueRepository.edit().putString(TermiusApplication.USER_UUID_KEY, userKey).apply()
            }
            val userId = userKey!!

            val splitKey = TermiusApplication.getTermiusAppContext().getString(R.string.split_key)

            val configBuilder = SplitClientConfig.builder()
            configBuilder.featuresRefreshRate(30)
            configBuilder.ready(3000)
            configBuilder.connectionTimeout(3000)
            val config = configBuilder.build()

            timber.log.Timber.d("Split user: %s", userId)
            val key = Key(userId, null)
            try {
                val factory = SplitFactoryBuilder.build(
                    splitKey,
                    key,
                    config,
                    TermiusApplication.getTermiusAppContext()
                )
                splitClient = factory.client()
            } catch (e: IOException) {
                timber.log.Timber.e(e)
                Crashlytics.logException(e)
            } catch (e: InterruptedException) {
                timber.log.Timber.e(e)
                Crashlytics.logException(e)
            } catch (e: TimeoutException) {
                timber.log.Timber.e(e)
                Crashlytics.logException(e)
            } catch (e: URISyntaxException) {
                timber.log.Timber.e(e)
                Crashlytics.logException(e)
            }
            // If the client is ready at once, the callback completes now. Otherwise the listeners
            // are registered so a later event completes it.
            if (splitClient != null) {
                if (splitClient!!.isReady) {
                    timber.log.Timber.d("Split isReady")
                    splitInitCallback.complete()
                } else {
                    splitClient!!.on(SplitEvent.SDK_READY, SplitReadyListener(splitInitCallback))
                    splitClient!!.on(SplitEvent.SDK_READY_TIMED_OUT, SplitTimeoutListener(splitInitCallback))
                }
            }
            timber.log.Timber.d("SplitInit time %d", System.currentTimeMillis() - startTime)
        } else {
            splitInitCallback.complete()
        }
    }

    /**
     * Shared by the timer and both listeners. getAndSet lets only the first caller through, and
     * that caller also cancels the timer so it cannot fire afterwards.
     */
    private class SplitInitCallback(
        private val completed: AtomicBoolean,
        private val timeoutTrigger: Ref.ObjectRef<Job?>,
        private val goFurther: () -> Unit,
    ) {
        fun complete(timedOut: Boolean = false) {
            if (!completed.getAndSet(true)) {
                timber.log.Timber.d("Is timeout %b", timedOut)
                timeoutTrigger.element?.cancel()
                goFurther()
            }
        }
    }

    /**
     * Only the View callback completes initialisation. The background callback is left empty on
     * purpose.
     */
    private class SplitReadyListener(private val callback: SplitInitCallback) : SplitEventTask() {
        override fun onPostExecution(client: SplitClient) {}
        override fun onPostExecutionView(client: SplitClient) {
            timber.log.Timber.d("SplitEvent.SDK_READY")
            callback.complete()
        }
    }

    private class SplitTimeoutListener(private val callback: SplitInitCallback) : SplitEventTask() {
        override fun onPostExecution(client: SplitClient) {}
        override fun onPostExecutionView(client: SplitClient) {
            timber.log.Timber.d("SplitEvent.SDK_READY_TIMED_OUT")
            callback.complete()
        }
    }
}
