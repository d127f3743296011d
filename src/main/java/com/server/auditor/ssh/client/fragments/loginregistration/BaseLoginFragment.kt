/*
 * Implements the shared part of the login screen: it inflates the common user layout, attaches
 * validators and an editor-action submit to the login and password fields, builds an auto-managed
 * Google API client for the credentials API, and registers with the sync service helper. In
 * onCreate the activity-scoped view model is fetched, the client is built and the services are set
 * up; the views are wired in onViewCreated; once the client connects, onConnected hands control to
 * the subclass's setupLoginFlow. Sync results come back through onServiceCallback and are routed
 * by their "bundle_action" string to handleServiceAction. saveInputFields copies the typed values
 * into the view model, and startLogin and startTeamMembershipCheck then build a UserAuthModel from
 * them.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.crashlytics.android.Crashlytics
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvingResultCallbacks
import com.google.android.gms.common.api.Status
import com.google.android.material.button.MaterialButton
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.IdResources
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.crypto.CryptoHelper
import com.server.auditor.ssh.client.crypto.EncryptionHelper
import com.server.auditor.ssh.client.crypto.api.KeyStoredListener
import com.server.auditor.ssh.client.notifications.PushServicesFactory
import com.server.auditor.ssh.client.notifications.PushServices
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper
import com.server.auditor.ssh.client.widget.validation.FieldValidator

/**
 * Subclasses supply handleServiceAction, setupLoginFlow and performLogin; this class owns the
 * lifecycle wiring and the Smart Lock save and read paths.
 */
abstract class BaseLoginFragment : Fragment(),
        SyncCallbackResultReceiver,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Scoped to the host activity, so every fragment of that activity shares one instance; it
     * stays uninitialized if onCreate runs with no activity attached.
     */
    protected lateinit var loginViewModel: LoginRegistrationViewModel

    protected lateinit var syncServiceHelper: SyncServiceHelper
    private lateinit var messagingWrapper: PushServices
    protected lateinit var loginValidationManager: FieldValidator
    protected lateinit var passwordValidationManager: FieldValidator
    protected lateinit var progressDialogBuilder: ProgressDialogHelper

    /**
     * Written only by initGoogleApiClient; it remains null if no activity was attached or if
     * building the client threw IllegalStateException.
     */
    protected var googleApiClient: GoogleApiClient? = null
        private set
    /**
     * Set through setCredential and read only by saveSmartLockCredential.
     */
    private var credential: Credential? = null

    /**
     * requireView throws IllegalStateException when there is no view, that is, before onCreateView
     * or after onDestroyView.
     */
    fun findViewFromId(id: Int): View = requireView().findViewById(id)

    open fun clearViewReferences() {}

    /**
     * The action is the "bundle_action" string that onServiceCallback takes from the result
     * bundle; the full bundle is passed along too.
     */
    protected abstract fun handleServiceAction(action: String, resultCode: Int, data: Bundle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            loginViewModel = ViewModelProviders.of(it).get(LoginRegistrationViewModel::class.java)
        }

        // The client is built before the services are set up, and its connection later calls
        // setupLoginFlow, which may rely on both.
        initGoogleApiClient()
        initServices()
    }

    override fun onDestroy() {
        super.onDestroy()

        // progressDialogBuilder is set in initServices during onCreate, so by this point it is
        // initialized.
        if (progressDialogBuilder.isShowing) {
            progressDialogBuilder.dismiss()
        }
        // Pairs with addListener in initServices, so the shared helper keeps no reference to a
        // destroyed fragment.
        syncServiceHelper.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewReferences()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.user_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, passing the activity, which may be null.
        messagingWrapper.isAvailable(activity)
    }

    private fun setupPasswordEditorListener() {
        (findViewFromId(IdResources.editTextPassword) as MaterialEditText).apply {
            setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // A null event means the IME sent the action; for a hardware key only
                    // ACTION_DOWN counts, so the key release does not submit a second time.
                    if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                        // The "done" action or a plain enter key submits the login form
                        if (actionId and EditorInfo.IME_ACTION_DONE != 0 || actionId == EditorInfo.IME_NULL) {
                            val loginButton = findViewFromId(IdResources.login_button) as MaterialButton
                            // When the button is disabled, false is returned so the default editor
                            // handling still runs.
                            if (loginButton.isEnabled) {
                                v.clearFocus()
                                performLogin()
                                return true
                            }
                        }
                    }
                    return false
                }
            })
        }
    }

    private fun initGoogleApiClient() {
        val hostActivity = activity
        val apiClient = googleApiClient
        // Builds a new client only when none exists or the existing one is neither connected nor
        // connecting, so a live client is not replaced.
        if (hostActivity != null && (apiClient == null || !apiClient.isConnected && !apiClient.isConnecting)) {
            try {
                // With enableAutoManage the client connects and disconnects with the activity
                // lifecycle, and connection failures go to onConnectionFailed.
                val googleApiClientBuilder = GoogleApiClient.Builder(hostActivity)
                        .addConnectionCallbacks(this)
                        .enableAutoManage(activity!!, this)
                        .addApi(Auth.CREDENTIALS_API)

                googleApiClient = googleApiClientBuilder.build()
            } catch (e: IllegalStateException) {
                // The failure is logged, and googleApiClient keeps its previous value.
                Crashlytics.logException(e)
            }

        }
    }

    private fun initServices() {
        progressDialogBuilder = ProgressDialogHelper(resources.getString(R.string.progressdialog_login))
        messagingWrapper = PushServicesFactory.create(context)

        val registry = AdapterRegistry.getInstance()
        syncServiceHelper = registry.syncServiceHelper
        // This registration is what lets onServiceCallback receive sync results.
        syncServiceHelper.addListener(this)
    }

    protected open fun initViews() {
        initValidationManagers()
        setupPasswordEditorListener()
    }

    private fun initValidationManagers() {
        // The login field gets the initial focus.
        findViewFromId(IdResources.editTextLogin).apply { requestFocus() }

        loginValidationManager = FieldValidator(findViewFromId(IdResources.editTextLogin) as MaterialEditText)
        passwordValidationManager = FieldValidator(findViewFromId(IdResources.editTextPassword) as MaterialEditText)
    }

    /**
     * Results with a null bundle or with no "bundle_action" string are dropped. For example, a
     * bundle whose action is "x" leads to handleServiceAction("x", resultCode, data).
     */
    override fun onServiceCallback(resultCode: Int, data: Bundle?) {
        if (data != null) {
            val action = data.getString("bundle_action")
            action?.run {
                handleServiceAction(this, resultCode, data)
            }
        }
    }

    /**
     * Must run before startLogin or startTeamMembershipCheck, since both build their UserAuthModel
     * from otpCode and password in the view model.
     */
    protected fun saveInputFields() {
        val loginInputEditText = findViewFromId(IdResources.editTextLogin) as MaterialEditText
        loginViewModel.otpCode = loginInputEditText.editableText.toString()

        val passwordEditText = findViewFromId(IdResources.editTextPassword) as MaterialEditText
        val password = passwordEditText.editableText.toString()

        // The email field of the view model receives the typed address too, as registration reads
        // it, and the password field receives CryptoHelper.hashSecret of the typed password;
        // generateKeys derives the keys from the raw text still in the password field.
        loginViewModel.email = loginViewModel.otpCode
        loginViewModel.password = CryptoHelper.hashSecret(password)
    }

    /**
     * Does nothing when the activity, the stored credential or the client is missing, or when the
     * client is not connected. A save that succeeds or fails without a possible resolution
     * disconnects the client; a failure that can be resolved is started under request code
     * SMART_LOCK_CREDENTIAL_SAVED.
     */
    private fun saveSmartLockCredential() {
        val smartLockActivity = activity
        val apiClient = googleApiClient
        val smartLockCredential = credential
        if (smartLockActivity == null || smartLockCredential == null || apiClient == null) {
            return
        }

        if (apiClient.isConnected) {
            Auth.CredentialsApi.save(apiClient, smartLockCredential)
                    .setResultCallback(object : ResolvingResultCallbacks<Status>(smartLockActivity, SMART_LOCK_CREDENTIAL_SAVED) {
                        override fun onSuccess(status: Status) {
                            disconnectGoogleApiClient()
                        }

                        override fun onUnresolvableFailure(status: Status) {
                            disconnectGoogleApiClient()
                        }
                    })
        }
    }

    /**
     * The push token is attached before the check starts, and the same model object is stored in
     * the view model's userAuth.
     */
    protected fun startTeamMembershipCheck() {
        val userAuthModel = UserAuthModel(loginViewModel.otpCode, loginViewModel.password)
        userAuthModel.pushToken = messagingWrapper.token
        syncServiceHelper.startTeamMembershipChecking(userAuthModel)
        loginViewModel.userAuth = userAuthModel
    }

    /**
     * Same model setup as startTeamMembershipCheck, but it starts startExperimentalLogin and then
     * prepares the messaging service with the activity.
     */
    protected fun startLogin() {
        val userAuthModel = UserAuthModel(loginViewModel.otpCode, loginViewModel.password)
        userAuthModel.pushToken = messagingWrapper.token
        syncServiceHelper.startExperimentalLogin(userAuthModel)
        loginViewModel.userAuth = userAuthModel
        messagingWrapper.prepare(activity)
    }

    /**
     * The Smart Lock save comes first. The helper is taken from the registry again, and the
     * password is read from the live view, so this must be called while the view exists.
     */
    protected fun generateKeys(keyStoredListener: KeyStoredListener?, failureCallback: EncryptionHelper.FailCallback?,
                               data: Bundle?) {
        saveSmartLockCredential()
        val syncServiceHelper = AdapterRegistry.getInstance().syncServiceHelper
        syncServiceHelper.generateKeys(keyStoredListener, failureCallback, data, loginViewModel.otpCode,
                (findViewFromId(IdResources.editTextPassword) as MaterialEditText).editableText.toString())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The fragment view can be null here, so the margin reset is skipped when there is none.
        val paddedContainerView = view
        if (paddedContainerView != null) {
            // The container must be a LinearLayout whose parent uses FrameLayout.LayoutParams;
            // otherwise the casts throw.
            val contentContainer = paddedContainerView.findViewById<View>(R.id.passwordAndLoginViews) as LinearLayout
            val layoutParams = contentContainer.layoutParams as FrameLayout.LayoutParams
            layoutParams.topMargin = 0
            contentContainer.layoutParams = layoutParams
        }

        findViewFromId(IdResources.editTextLogin).apply { requestFocus() }
    }

    protected abstract fun setupLoginFlow()

    /**
     * stopAutoManage runs before disconnect so the lifecycle manager does not reconnect the
     * client, and unregistering callbacks stops later onConnected calls from starting
     * setupLoginFlow again.
     */
    protected fun disconnectGoogleApiClient() {
        val hostActivity = activity
        val apiClient = googleApiClient
        if (apiClient != null && hostActivity != null) {
            apiClient.stopAutoManage(hostActivity)
            apiClient.unregisterConnectionCallbacks(this)
            apiClient.disconnect()
        }
    }

    /**
     * Every connection, including one made again by auto-manage, starts setupLoginFlow.
     */
    override fun onConnected(bundle: Bundle?) {
        setupLoginFlow()
    }

    /**
     * A suspended or failed connection does nothing, so setupLoginFlow does not run.
     */
    override fun onConnectionSuspended(i: Int) {}

    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    /**
     * Only SMART_LOCK_CREDENTIAL_READ is handled here. A null intent is ignored whatever the
     * result code, and a result other than OK is logged as an exception.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SMART_LOCK_CREDENTIAL_READ) {
            data?.run {
                if (resultCode == Activity.RESULT_OK) {
                    val credential: Credential = getParcelableExtra(Credential.EXTRA_KEY)
                    fillCredentialFields(credential)
                } else {
                    Crashlytics.logException(IllegalStateException("Credential Read: NOT OK"))
                }
            }
        }

    }

    /**
     * The login field gets the credential id, and the password field gets the password and the
     * focus.
     */
    protected fun fillCredentialFields(credential: Credential) {
        (findViewFromId(IdResources.editTextLogin) as MaterialEditText).setText(credential.id)
        (findViewFromId(IdResources.editTextPassword) as MaterialEditText).apply {
            setText(credential.password)
            requestFocus()
            // Place the cursor after the filled-in password
            setSelection(text?.length ?: 0)
        }
    }

    /**
     * Passing null clears the stored credential, which makes saveSmartLockCredential return
     * without saving.
     */
    protected fun setCredential(credential: Credential?) {
        this.credential = credential
    }

    protected abstract fun performLogin()

    protected fun showToast(resId: Int) {
        Toast.makeText(activity, resId, Toast.LENGTH_LONG).show()
    }

    /**
     * The underline is shown again before the error text is set on the login field.
     */
    protected fun showLoginError(message: String?) {
        (findViewFromId(IdResources.editTextLogin) as MaterialEditText).apply {
            setHideUnderline(false)
        }

        (findViewFromId(IdResources.editTextLogin) as MaterialEditText).error = message
    }

    /**
     * Same as showLoginError, but the message is resolved from a string resource.
     */
    protected fun showLoginErrorResource(messageResId: Int) {
        (findViewFromId(IdResources.editTextLogin) as MaterialEditText).apply {
            setHideUnderline(false)
        }

        (findViewFromId(IdResources.editTextLogin) as MaterialEditText).error = getString(messageResId)
    }

    /**
     * SMART_LOCK_CREDENTIAL_READ is matched in onActivityResult; SMART_LOCK_CREDENTIAL_SAVED is
     * the request code for resolving a failed save.
     */
    companion object {
        const val SMART_LOCK_CREDENTIAL_READ = 2
        const val SMART_LOCK_CREDENTIAL_SAVED = 1
    }
}
