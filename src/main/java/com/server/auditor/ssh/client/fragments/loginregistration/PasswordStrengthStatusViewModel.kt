/*
 * Holds the state behind a password entry screen. Typed text goes into passwordInput, and
 * strengthResult re-scores it with the zxcvbn estimator on a background dispatcher on each change.
 * Separately, startPasswordBreachChecking runs a breach lookup on a single-thread dispatcher and
 * reports 1, 0 or -1 through a callback on the main thread. Only one breach check is tracked at a
 * time, and starting a new one or clearing the view model cancels the previous one.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

import com.crashlytics.android.Crashlytics
import com.nulabinc.zxcvbn.Strength
import com.nulabinc.zxcvbn.Zxcvbn
import com.server.auditor.ssh.client.crypto.CryptoHelper
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper

import java.security.MessageDigest
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PasswordStrengthStatusViewModel : ViewModel() {

    /**
     * The current breach-check coroutine, or null when none was started or it was cancelled.
     */
    private var job: Job? = null

    private val supervisorJob = SupervisorJob()
    /**
     * Under a SupervisorJob one failed check does not cancel the scope for later ones, and
     * callbacks resume on the main thread.
     */
    private val viewModelScope = CoroutineScope(supervisorJob + Dispatchers.Main)
    /**
     * One worker thread, so lookups run one at a time in start order.
     */
    private val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    private val passwordInput: MutableLiveData<String> = MutableLiveData()

    /**
     * switchMap drops the LiveData for the previous text, so a slow score for old input is not
     * delivered after newer input arrives.
     */
    val strengthResult: LiveData<Strength?> = Transformations.switchMap(passwordInput) { str ->
        buildStrengthFlow(str).asLiveData()
    }

    var passwordLength: Int = 109

    var currentPassword: String = ""

    init {
        // Seeds the input so an observer gets a score for the empty string before anything is
        // typed.
        passwordInput.value = ""
    }

    fun onPasswordChanged(value: String) {
        passwordInput.value = value
    }

    fun cancelBreachCheck() {
        job?.cancel()
        job = null
    }

    fun startPasswordBreachChecking(password: String, callback: (Int) -> Unit) {
        // Cancelling before replacing keeps a result for earlier text from reaching the callback.
        job?.cancel()
        job = viewModelScope.launch {
            if (!isActive)
                return@launch
            val pwnedScore = withContext(dispatcher) { requestHaveIBeenPwned(password) }

            // Skips the callback if the check was cancelled while the lookup ran.
            if (isActive)
                callback.invoke(pwnedScore)
        }
    }

    private fun buildStrengthFlow(text: String) = flow {
        coroutineScope {
            emit(measurePasswordStrength(text))
        }
    }

    private suspend fun measurePasswordStrength(password: String): Strength? {
        // Scoring is CPU work, so it runs off the main thread.
        return withContext(Dispatchers.Default) {
            var strength: Strength? = null
            try {
                strength = Zxcvbn().measure(password)
            } catch (e: NumberFormatException) {
                timber.log.Timber.e(e)
            } catch (e: Exception) {
                timber.log.Timber.e(e)
                Crashlytics.logException(e)
            }
            strength
        }
    }

    // Returns 1 if the password's hash is found in the breach list, 0 if not, -1 for an empty password or on error.
    private suspend fun requestHaveIBeenPwned(password: String): Int {
        return withContext(dispatcher) {
            try {
                if (password.isNotEmpty()) {
                    val hibpRestInterface = RetrofitHelper.getHaveIBeenPwnedRestInterface()
                    val digested = MessageDigest.getInstance("SHA1").digest(password.toByteArray())
                    val sha1password = CryptoHelper.bytesToHex(digested)
                    // Only these first five hex characters of the hash are sent, and matching
                    // against the returned hashes happens locally.
                    val partialPassword = sha1password.substring(0, 5)
                    val response = hibpRestInterface
                        .requestHashes(partialPassword)
                        .execute()
                    if (response.isSuccessful) {
                        val hashes = response.body()
                        if (hashes != null && hashes.indexOf(sha1password.substring(6)) != -1) {
                            1
                        } else
                            0
                    } else
                        0
                } else
                    -1

            } catch (t: Throwable) {
                // Any failure, including a network error, yields -1, the same as an empty
                // password.
                Crashlytics.logException(t)
                -1
            }
        }
    }

    override fun onCleared() {
        job?.cancel()
        super.onCleared()
    }
}
