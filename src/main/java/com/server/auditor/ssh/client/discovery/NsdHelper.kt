/*
 * Runs DNS-SD discovery for a list of service types one at a time on the local network and passes
 * the resolved services to a caller's NsdManager.DiscoveryListener. NsdHelper keeps the type list
 * and an index. Each lookup acquires a Wi-Fi multicast lock and creates an NsdServiceDiscovery.
 * When that discovery finishes, its callback releases the lock and starts the next type, and after
 * the last type it reports onDiscoveryStopped to the caller. Each NsdServiceDiscovery collects
 * found services, stops discovery after a quiet period, and then resolves what it collected one by
 * one in a coroutine. start must be called first, because it sets the listener.
 */
package com.server.auditor.ssh.client.discovery

import android.annotation.TargetApi
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.crashlytics.android.Crashlytics
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class NsdHelper(
        context: Context,
) {

    private val nsdManager: NsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wifiManager: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private val activeDiscoveries = arrayListOf<NsdServiceDiscovery>()
    private val serviceTypes = arrayListOf<String>()
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var serviceIndex = 0

    /**
     * The list must not be empty, since first() throws on an empty list. Each call resets the
     * index and replaces the listener that later lookups use.
     */
    fun start(listener: NsdManager.DiscoveryListener, sshServiceType: List<String>) {
        discoveryListener = listener
        serviceIndex = 0
        serviceTypes.clear()
        serviceTypes.addAll(sshServiceType)
        startServiceLookup(serviceTypes.first())
    }

    /**
     * Emptying the type list means any onFinished still to come reports onDiscoveryStopped instead
     * of starting another lookup.
     */
    fun stop() {
        serviceTypes.clear()
        activeDiscoveries.forEach { it.stop() }
    }

    /*
    * 1. startServiceLookup(first service)
    * 2. onFinished do same with next service
    * 3. last service discovery finish stop scanner
    * */
    private fun startServiceLookup(serviceType: String) {
        // Each lookup gets its own lock. Because the lock is reference counted, every acquire
        // needs a matching release before the lock is let go.
        val mMulticastLock: WifiManager.MulticastLock = wifiManager.createMulticastLock("multicastLock")
        mMulticastLock.setReferenceCounted(true)

        val error: (Int) -> Unit = { errorCode: Int ->
            mMulticastLock.release()
            timber.log.Timber.d("service $serviceType error code $errorCode")
        }
        // For example, with types [a, b], finishing a raises the index to 1, and since 2 > 1, b
        // starts. Finishing b raises the index to 2, so the caller's onDiscoveryStopped is called
        // with an empty string.
        val onFinished: () -> Unit = {
            timber.log.Timber.d("finished service $serviceType")
            mMulticastLock.release()
            serviceIndex++
            if (serviceTypes.size > serviceIndex) {
                startServiceLookup(serviceTypes[serviceIndex])
            } else {
                discoveryListener?.onDiscoveryStopped("")
            }
        }
        mMulticastLock.acquire();
        discoverService(serviceType, onFinished, error)
    }

    private fun discoverService(serviceType: String, onFinished: () -> Unit, error: (Int) -> Unit) {
        // If no listener is set, no discovery starts and onFinished never runs, so the chain of
        // lookups ends here.
        discoveryListener?.let {
            val nsdDiscovery = NsdServiceDiscovery(nsdManager, serviceType, it, onFinished, error)
            nsdDiscovery.startDiscovery()
            activeDiscoveries.add(nsdDiscovery)
        }
    }

    class NsdServiceDiscovery(
            private val nsdManager: NsdManager,
            private val serviceType: String,
            private val discoveryListener: NsdManager.DiscoveryListener,
            onFinished: () -> Unit,
            onError: (Int) -> Unit,
    ) {

        /**
         * The job is the parent of every coroutine in the scope. cancelChildren cancels a pending
         * stop timer or a running resolution pass, but it leaves the scope usable for later
         * launches.
         */
        private val job = Job()
        private val scope = CoroutineScope(Dispatchers.Default + job)
        /**
         * Entries are keyed by serviceName, so a service reported twice is stored once, and the
         * latest info replaces the earlier one.
         */
        private val foundServices = hashMapOf<String, NsdServiceInfo>()
        private val internalListener = InternalDiscoveryListener(onFinished, onError)

        /**
         * This count covers every resolve this discovery makes and is never reset.
         */
        private var resolveFailures = 0

        fun stop() {
            try {
                stopServiceDiscovery()
                job.cancelChildren()
            }catch (exc: Exception) {
                timber.log.Timber.e(exc)
            }
        }

        inner class InternalDiscoveryListener(
                private val onFinished: () -> Unit,
                private val onError: (Int) -> Unit,
        ) : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {
                discoveryListener.onDiscoveryStarted(regType)
                // The first stop is set 15000 ms out. Each found service moves it to 4000 ms after
                // that find, so discovery ends 4 s after the last find, or after 15 s if nothing
                // is found.
                scheduleStop(15000)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                // Resolution starts only after discovery stops, so the whole found set is resolved
                // in one pass. The pending stop is dropped; the scope stays open for the resolution.
                job.cancelChildren()
                if (foundServices.isEmpty()) {
                    onFinished()
                } else {
                    // we will search for ip for services one by one
                    scope.launch {
                        foundServices.forEach { entry ->
                            suspendCancellableCoroutine<NsdServiceInfo> {
                                val resolveListener = ResolveCallback(it)
                                resolveService(entry.value, resolveListener)
                            }
                        }
                        // This runs once every entry has resumed, whether it resolved or failed.
                        onFinished()
                    }
                }
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                timber.log.Timber.d("onServiceFound $service")
                scheduleStop()
                foundServices.put(service.serviceName, service)
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                timber.log.Timber.d("onServiceLost $service")
            }

            /**
             * The error goes to onError, which releases the lock but does not call onFinished, so
             * no further service type is looked up.
             */
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    nsdManager.stopServiceDiscovery(this)
                } catch (exc: Exception) {
                    Crashlytics.logException(exc)
                }
                onError(errorCode)
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    nsdManager.stopServiceDiscovery(this)
                } catch (exc: Exception) {
                    Crashlytics.logException(exc)
                }
                onError(errorCode)
            }

            /**
             * Cancelling first keeps a single timer alive. This also cancels any resolution pass
             * that is running in the same scope.
             */
            private fun scheduleStop(delay: Int = STOP_DELAY_PERIOD) {
                job.cancelChildren()
                scope.launch {
                    kotlinx.coroutines.delay(delay.toLong())
                    stopServiceDiscovery()
                }
            }
        }

        private fun stopServiceDiscovery() {
            try {
                nsdManager.stopServiceDiscovery(internalListener)
            }catch (exc: Exception) {
                timber.log.Timber.e(exc)
            }
        }

        fun startDiscovery() {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, internalListener)
        }

        inner class ResolveCallback(
                private val cont: CancellableContinuation<NsdServiceInfo>,
        ) : NsdManager.ResolveListener {
            /**
             * A failure still resumes the loop, so the pass moves on. From the 51st failure
             * onward, each failure also calls stopServiceDiscovery.
             */
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                resolveFailures++
                if (resolveFailures > MAX_RESOLVE_FAILS) {
                    stopServiceDiscovery()
                }
                cont.resume(serviceInfo)
            }

            /**
             * Only services that resolve are passed to the caller's onServiceFound. Entries that
             * fail to resolve are dropped.
             */
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                discoveryListener.onServiceFound(serviceInfo)
                cont.resume(serviceInfo)
            }
        }

        private fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
            nsdManager.resolveService(info, listener)
        }
    }

    /**
     * Both delays are in milliseconds and are passed to coroutine delay.
     */
    companion object {
        private const val STOP_DELAY_PERIOD = 4000
        private const val MAX_RESOLVE_FAILS = 50
    }
}
