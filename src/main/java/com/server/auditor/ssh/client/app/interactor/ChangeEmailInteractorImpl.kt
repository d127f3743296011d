/*
 * Runs the change-email flow. It hashes the password off the main thread, sends the request
 * through the shared sync service helper and later turns a result bundle into callback calls. The
 * last request is kept in newEmailModel for two reasons: a two-factor code from sendAuthyCode can
 * be attached and the same request resent, and error messages can repeat the entered email. Work
 * is launched on a Main-dispatched scope and heavy steps switch to Dispatchers.Default, so the
 * callback methods are invoked from the main dispatcher.
 */
package com.server.auditor.ssh.client.app.interactor

import android.os.Bundle
import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.crypto.CryptoHelper
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeEmailModel
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.ChangeEmailErrorModel
import com.google.gson.Gson
import com.google.gson.JsonParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangeEmailInteractorImpl(private val keyValueStorage: SecureStorage,
                                private val callback: ChangeEmailInteractor.ChangeEmailCallback) : ChangeEmailInteractor {
    private val gson = Gson()
    /**
     * This placeholder is replaced by every sendChangeEmailRequest. onChangeEmailResult and
     * sendAuthyCode read whatever request was sent last.
     */
    private var newEmailModel = ChangeEmailModel("", "")
    /**
     * With a SupervisorJob, one failing launch does not cancel the other coroutines in the scope.
     */
    private val job = SupervisorJob()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)

    override fun changeEmail(newEmail: String, password: String) {
        scope.launch {
            withContext(Dispatchers.Default) {
                // Only the hashed secret goes into the model, so the raw password is never kept in
                // newEmailModel.
                val encodedPassword = CryptoHelper.hashSecret(password)
                sendChangeEmailRequest(ChangeEmailModel(newEmail, encodedPassword))
            }
        }
    }

    override fun requestCurrentEmailForChange() {
        scope.launch {
            callback.showCurrentEmail(
                withContext(Dispatchers.Default) {
                    // Decodes the stored bytes as UTF-8. The empty-array default is used when
                    // nothing is stored.
                    String(keyValueStorage.get("613A0598211F971D19789A57", ByteArray(0)), Charsets.UTF_8)
                }
            )
        }
    }

    private fun sendChangeEmailRequest(changeEmailModel: ChangeEmailModel) {
        // The model is stored before sending, so a later two-factor retry resends the same email
        // and hashed password.
        newEmailModel = changeEmailModel
        val saFactory = AdapterRegistry.getInstance()
        val syncServiceHelper = saFactory.syncServiceHelper
        syncServiceHelper.requestChangeEmail(changeEmailModel)
    }

    override fun onChangeEmailResult(requestCode: Int, data: Bundle) {
        scope.launch {
            val isSuccess = data.getBoolean("is_successful")
            if (!isSuccess) {
                val responseJson = data.getString("bundle_error_body", "")
                // A malformed body becomes null and falls through to the generic error messages
                // below.
                val error = try {
                    gson.fromJson(responseJson, ChangeEmailErrorModel::class.java)
                } catch (e: JsonParseException) {
                    null
                }
                // In this branch the error drives the two-factor prompts. A code is requested only
                // when isAuthiCodeRequired is set and the bundle also carries a user object.
                // Otherwise the flow shows an authy error or a generic form error.
                if (requestCode == 487) {
                    if (error != null) {
                        val user = data.getParcelable<ChangeEmailModel>("bundle_user_object")
                        if (error.isAuthiCodeRequired && user != null) {
                            callback.onAuthyCodeRequired()
                        } else {
                            if (error.isAuthyCode) {
                                callback.showAuthyError(error.authyError)
                            } else {
                                callback.showFormError(newEmailModel.email, "Unknown 2fa code error. Please contact the support team.", "")
                            }
                        }
                    } else {
                        callback.showFormError(newEmailModel.email, "Unknown 2fa error, response is empty. Please contact the support team.", "")
                    }
                } else if (requestCode == 400) {
                    if (error != null) {
                        callback.showFormError(newEmailModel.email, error.emailErrorMessage, error.passwordErrorMessage)
                    } else {
                        callback.showFormError(newEmailModel.email, "Unknown error. Please contact the support team.", "")
                    }
                }
            } else {
                // On success, the stored API key's username is updated to the new email and saved.
                // If there is no API key, nothing is saved, but onEmailChanged is still called.
                withContext(Dispatchers.Default){
                    val apiKey = TermiusStorage
                            .getInstance()
                            .apiKey
                    apiKey?.let {
                        it.username = newEmailModel.email
                        it.saveApiKey(keyValueStorage)
                    }
                }
                callback.onEmailChanged()
            }
        }
    }

    override fun sendAuthyCode(code: String) {
        // Attaches the token to the last request and resends it directly on the caller's thread,
        // without going through the scope.
        newEmailModel.setAuthyToken(code)
        sendChangeEmailRequest(newEmailModel)
    }

}
