/*
 * Sends a sequence of port knocks (TCP connect attempts, UDP datagrams or pauses) to one host and
 * reports progress to a Listener. knockKnock stores the timeout and listener, then launches a
 * coroutine that walks the rules in order on a one-thread dispatcher and switches to the main
 * dispatcher for each callback. The launched job goes to onStart so the caller can cancel it.
 * onCompleted fires only when every rule was counted as knocked.
 */
package com.server.auditor.ssh.client.knocking

import java.io.IOException
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PortKnocker(val hostAddress: String) {

    /**
     * Kept across calls, so a later call with a negative timeout reuses the last value set; it
     * starts at 100 ms.
     */
    private var timeout: Int = defaultTimeout
    private var listener: Listener = Listener()
    /**
     * One thread, so the rules of a single call run strictly one after another.
     */
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    /**
     * Passing -1 keeps the stored timeout.
     */
    fun knock(listener: Listener, vararg ports: ForwardRule) = knockKnock(-1, listener, *ports)

    fun knockKnock(timeout: Int, listener: Listener?, vararg ports: ForwardRule) {
        if (timeout >= 0) {
            this.timeout = timeout
        }
        if (listener != null) {
            this.listener = listener
        }
        // With no rules, both counts are 0 and onCompleted is called straight away.
        val knockAmount = ports.size // for reporting progress and completion to the listener
        // Only handled rules are counted. If an IOException hits the second of three rules,
        // onKnocked runs once, then onError, and onCompleted is skipped.
        val completed = AtomicInteger()
        val job = SupervisorJob()
        CoroutineScope(dispatcher + job).launch {
            try {
                loop@ for (knockPort in ports) {
                    val type = knockPort.protocol
                    when (type) {
                        Protocol.TCP -> connectTcp(hostAddress, knockPort.index)
                        Protocol.UDP -> sendUdp(hostAddress, knockPort.index)
                        // The rule's index is read as a pause in milliseconds.
                        Protocol.Pause -> delay(knockPort.index.toLong())
                        else -> {
                            withContext(Dispatchers.Main) { this@PortKnocker.listener.onError(IllegalArgumentException("Unexpected knocking type")) }
                            // unknown types are not counted as knocked
                            continue@loop
                        }
                    }
                    withContext(Dispatchers.Main) { this@PortKnocker.listener.onKnocked(knockPort.protocol, completed.incrementAndGet(), knockAmount) }
                }
            } catch (e: IOException) {
                withContext(Dispatchers.Main) { this@PortKnocker.listener.onError(e) }
            }
            if (completed.get() == knockAmount) {
                withContext(Dispatchers.Main) { this@PortKnocker.listener.onCompleted() }
            }
        }
        // Called on the caller's thread, not through the main dispatcher.
        this.listener.onStart(job)
    }

    @Throws(IOException::class)
    private fun connectTcp(host: String, port: Int) {
        // A refused or timed-out connection still counts as a knock. Other IOExceptions propagate
        // and end the loop.
        try {
            val socket = Socket()
            val socketAddress = InetSocketAddress(host, port)
            socket.connect(socketAddress, timeout)
            if (socket.isConnected) {
                socket.close()
            }
        } catch (ignored: ConnectException) {
        } catch (ignored: SocketTimeoutException) {
        }
    }

    @Throws(IOException::class)
    private fun sendUdp(host: String, port: Int) {
        val msg = ByteArray(3) { 0xFF.toByte() } // let's just send 3 byte message over
        // An IllegalArgumentException, such as for a port outside 0 to 65535, is swallowed, so the
        // rule still counts as knocked.
        try {
            val socket = DatagramSocket()
            socket.soTimeout = timeout
            val address = InetSocketAddress(host, port)
            val packet = DatagramPacket(msg, 0, msg.size, address)
            socket.send(packet)
        } catch (ignored: IllegalArgumentException) {
        }
    }

    open class Listener {
        open fun onCompleted() { timber.log.Timber.d("Knocking completed") }
        open fun onKnocked(knockType: Protocol, count: Int, total: Int) {
            timber.log.Timber.d("Knocked on %s, count=%d, total %d", knockType.name, count, total)
        }
        open fun onError(e: Throwable) { timber.log.Timber.d(e) }
        open fun onStart(job: Job) {} // optional override
    }

    companion object {
        private const val FALLBACK_TIMEOUT = 1000
        /**
         * Integer division gives 100 ms.
         */
        private var defaultTimeout = FALLBACK_TIMEOUT / 10
    }
}
