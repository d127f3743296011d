/*
 * Runs the email and password login screen, with an optional Google sign-in path, and carries a
 * successful server login through key generation to closing the host activity. A login click
 * checks connectivity and form validity, stores a credential, shows the progress dialog and starts
 * a team membership check. The server replies reach handleServiceAction, which reports errors,
 * sends team members with unsynced data to TeamLoginActivity under request code 31, or calls
 * startLogin. A successful "action_login" runs setupKeyStorage, which calls finishLogin once keys
 * are stored. The Google path signs in to Firebase and locks the form into an encryption password
 * mode, and the progress and two-factor dialogs are shared state that the outcome branches close.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import com.valmenex.termius.libtermius.wrappers.SessionManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.CredentialRequestResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.IdResources
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.changepassword.SessionCleaner
import com.server.auditor.ssh.client.crypto.EncryptionHelper
import com.server.auditor.ssh.client.crypto.api.KeyStoredListener
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorManager
import com.server.auditor.ssh.client.onboarding.SocialLoginExperiment
import com.server.auditor.ssh.client.synchronization.ResetHeaderEvent
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.MinimalVersionErrorModel
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel
import com.server.auditor.ssh.client.utils.EmailFormatValidator
import com.server.auditor.ssh.client.utils.EventBusHolder
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics
import com.server.auditor.ssh.client.utils.asyncOnlineChecker
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogs
import com.server.auditor.ssh.client.widget.validation.FieldPredicate
import com.server.auditor.ssh.client.widget.validation.FieldValidator
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.net.HttpURLConnection

class LoginRegistrationFragment : BaseLoginFragment() {

    /**
     * Set in onCreate only when the fragment has an activity; because it is lateinit, reading it
     * before then throws. It is used by handleSignInTask.
     */
    private lateinit var firebaseAuth: FirebaseAuth
    /**
     * Created in onCreate from options that request an ID token and email. The Google button's
     * intent and the sign-out for non-trial logins both use it.
     */
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Created in onCreate. It prompts for a two-factor token on status 487, and most login
     * outcomes reset its loading state or dismiss it. onDestroy closes it if it is still showing.
     */
    private lateinit var userProfile2FaDialog: TwoFactorManager

    /**
     * Accepts any non-empty text and is used for the login field. It runs the same check as
     * PasswordNotEmptyPredicate.
     */
    private class NotEmptyStringPredicate : FieldPredicate<String> {
        override fun test(field: String?): Boolean {
            return !TextUtils.isEmpty(field)
        }
    }

    /**
     * Checks the format only. isFormValid runs it after the emptiness check has passed, so an
     * empty field gets the "enter email" error instead of a format error.
     */
    private class EmailFormatPredicate : FieldPredicate<String> {
        override fun test(field: String?): Boolean {
            return EmailFormatValidator.isValid(field)
        }
    }

    private class PasswordNotEmptyPredicate : FieldPredicate<String> {
        override fun test(field: String?): Boolean {
            return !TextUtils.isEmpty(field)
        }
    }

    /**
     * Rejects both empty and malformed emails in one test, so the reset dialog shows a single
     * format error in either case.
     */
    private class EmailNotEmptyPredicate : FieldPredicate<String> {
        override fun test(field: String?): Boolean {
            return !TextUtils.isEmpty(field) && EmailFormatValidator.isValid(field)
        }
    }

    /**
     * Runs only after keys are stored. It disconnects all sessions and then finishes the activity
     * with result code 1, and does nothing if the fragment is detached.
     */
    private fun finishLogin() {
        SessionManager.getInstance().disconnectAllSessions()
        val activity = activity
        if (activity != null) {
            activity.setResult(1)
            activity.finish()
        }
    }

    /**
     * The click handler reads the login field at click time, so the reset dialog opens prefilled
     * with whatever the user has typed.
     */
    private fun setupForgotPassword() {
        requireView().findViewById<Button>(IdResources.buttonForgotPassword).visibility =
            View.VISIBLE
        requireView().findViewById<Button>(IdResources.buttonForgotPassword)
            .setOnClickListener { showResetPasswordDialog(requireView().findViewById<MaterialEditText>(IdResources.editTextLogin).text.toString()) }
    }

    /**
     * The email checks are joined with && so the format check runs only when the field is not
     * empty. The password check uses the non-short-circuit and, so its error still appears when
     * the email fails. For example, an empty email with an empty password shows "enter email" and
     * the empty-password error, and skips the format check.
     */
    private fun isFormValid(): Boolean {
        var isFormValid =
            loginValidationManager.validate(R.string.enter_email, NotEmptyStringPredicate())
        isFormValid =
            isFormValid && loginValidationManager.validate(
                R.string.error_incorrect_format,
                EmailFormatPredicate()
            )
        val isPasswordValid = passwordValidationManager.validate(
            R.string.error_empty_password,
            PasswordNotEmptyPredicate()
        )
        isFormValid = isFormValid and isPasswordValid

        return isFormValid
    }

    /**
     * Arguments from newInstance show the "already have an account" view and prefill the email.
     * The Google button appears only for the "newWelcomeWithGoogle" variant. With the trial
     * enabled and an email known, the form goes straight to the encryption password mode.
     */
    override fun initViews() {
        super.initViews()
        val arguments = arguments
        if (arguments?.getBoolean("is_already_have_account", false) == true) {
            requireView().findViewById<LinearLayout>(IdResources.alreadyHaveAnAccountView).visibility =
                View.VISIBLE
            requireView().findViewById<MaterialEditText>(IdResources.editTextLogin)
                .setText(arguments.getString("already_entered_email", ""))
        }

        setupForgotPassword()
        requireView().findViewById<MaterialButton>(IdResources.login_button)
            .setOnClickListener { performLogin() }
        if (SocialLoginExperiment.INSTANCE.socialLoginVariant == "newWelcomeWithGoogle") {
            requireView().findViewById<MaterialButton>(IdResources.google_sign_in_button).visibility =
                View.VISIBLE
            requireView().findViewById<MaterialButton>(IdResources.google_sign_in_button)
                .setOnClickListener {
                    val signInIntent = googleSignInClient.signInIntent
                    startActivityForResult(
                        signInIntent,
                        RC_SIGN_IN
                    )
                    // The progress dialog stays up while the Google sign-in activity runs.
                    // handleSignInTask dismisses it.
                    progressDialogBuilder.show(it.context)
                }
        } else {
            requireView().findViewById<MaterialButton>(IdResources.google_sign_in_button).visibility =
                View.GONE
        }
        if (loginViewModel.isTrialEnabled()) {
            loginViewModel.email?.let { showEncryptionPasswordMode(it) }
        }
    }

    /**
     * Asks for saved password credentials only while googleApiClient is connected. A success fills
     * the fields, and RESOLUTION_REQUIRED launches the resolution through resolveStatus. The
     * client is disconnected after any result, so the request is made once per connection.
     */
    override fun setupLoginFlow() {
        if (googleApiClient != null && googleApiClient!!.isConnected) {
            val builder = CredentialRequest.Builder()
            builder.setPasswordLoginSupported(true)
            val credentialRequest = builder.build()
            Auth.CredentialsApi.request(googleApiClient, credentialRequest)
                .setResultCallback(object : ResultCallback<CredentialRequestResult> {
                    override fun onResult(credentialRequestResult: CredentialRequestResult) {
                        val status = credentialRequestResult.status
                        if (status.isSuccess) {
                            val credential = credentialRequestResult.credential
                            fillCredentialFields(credential)
                        } else {
                            if (status.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                resolveStatus(status)
                            }
                        }
                        disconnectGoogleApiClient()
                    }
                })
        }
    }

    /**
     * The online check is asynchronous, so validation and saving happen in its callback. When
     * offline, only a toast is shown and the form is not validated.
     */
    override fun performLogin() {
        asyncOnlineChecker { isOnline ->
            if (isOnline) {
                if (isFormValid()) {
                    saveInputFields()
                    completeLogin()
                }
            } else {
                showToast(R.string.toast_internet_available)
            }
        }
    }

    /**
     * Builds the credential from the view model's email and the current password text. The
     * isShowing guard avoids opening a second progress dialog. The check's result returns as
     * "action_check_team_membership".
     */
    fun completeLogin() {
        val passwordField = requireView().findViewById<MaterialEditText>(IdResources.editTextPassword)
        setCredential(Credential.Builder(loginViewModel.email)
            .setPassword(passwordField.text.toString())
            .build())
        if (!progressDialogBuilder.isShowing) {
            progressDialogBuilder.show(context)
        }
        startTeamMembershipCheck()
    }

    /**
     * Request 31 is the TeamLoginActivity started by handleTeamMembership. Result -32 signs the
     * session out through SessionCleaner before startLogin, and RESULT_OK calls startLogin
     * directly. Any other result stops the two-factor loading and closes the progress dialog,
     * leaving the form usable. RC_SIGN_IN results go to handleSignInTask.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            31 -> when (resultCode) {
                -32 -> {
                    SessionCleaner.signOut(context)
                    startLogin()
                }
                Activity.RESULT_OK -> startLogin()
                else -> {
                    userProfile2FaDialog.setLoading(false)
                    if (progressDialogBuilder.isShowing) {
                        progressDialogBuilder.dismiss()
                    }
                }
            }
            RC_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInTask(task)
            }
        }
    }

    /**
     * The ID token requested with the web client id is what handleSignInTask turns into a Firebase
     * credential. When the trial is not enabled, any existing Firebase and Google sign-in is
     * signed out. When it is enabled, that sign-in is kept.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userProfile2FaDialog = TwoFactorManager(activity)

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        activity?.let {
            googleSignInClient = GoogleSignIn.getClient(it, gso)
            firebaseAuth = FirebaseAuth.getInstance()
            if (!loginViewModel.isTrialEnabled()) {
                firebaseAuth.signOut()
                googleSignInClient.signOut()
            }

        }
    }

    /**
     * Dismisses the two-factor dialog before super.onDestroy so it is not left attached to a
     * destroyed window.
     */
    override fun onDestroy() {
        if (userProfile2FaDialog.isDialogShowing) {
            userProfile2FaDialog.dismissDialog()
        }
        super.onDestroy()
    }

    /**
     * The reply arrives as "action_reset_password". That handler dismisses this progress dialog
     * and shows a toast only on status 201.
     */
    private fun sendPasswordReset(email: String) {
        if (!progressDialogBuilder.isShowing) {
            progressDialogBuilder.show(context)
        }
        syncServiceHelper.resetPassword(email)
    }

    /**
     * The OK listener is replaced after show(), because getButton only returns the button once the
     * dialog is shown. Without the replacement, the default listener would close the dialog even
     * with an invalid email. The email is trimmed of leading and trailing characters at or below a
     * space before it is sent.
     */
    private fun showResetPasswordDialog(editTextLoginString: String) {
        val resetPasswordDialog: AlertDialog
        val builder = AlertDialog.Builder(activity)
        val dialogLayout = View.inflate(
            activity,
            R.layout.edit_text_dialog,
            null
        ) as LinearLayout
        val editText = dialogLayout.findViewById<View>(R.id.editTextDialog) as MaterialEditText
        editText.setText(editTextLoginString)
        editText.setHint(R.string.email_hint)
        resetPasswordDialog = builder.setTitle(R.string.reset_password_dialog_title)
            .setMessage(R.string.reset_password_dialog_message)
            .setView(dialogLayout)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .create()

        resetPasswordDialog.show()

        resetPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener {
                if (checkEmailField(editText)) {
                    sendPasswordReset(editText.text.toString().trim { it <= ' ' })
                    resetPasswordDialog.dismiss()
                }
            }
    }

    /**
     * Only a status that carries a resolution starts one, under request code 2. A
     * SendIntentException is only logged.
     */
    private fun resolveStatus(status: Status) {
        if (status.hasResolution()) {
            try {
                status.startResolutionForResult(
                    activity,
                    2
                )
            } catch (e: IntentSender.SendIntentException) {
                timber.log.Timber.d(
                    e,
                    "STATUS: Failed to send resolution."
                )
            }

        }
    }

    private fun checkEmailField(editText: MaterialEditText): Boolean {
        return validateEmailField(editText)
    }

    /**
     * Each call builds a new FieldValidator around the dialog's edit text. Empty and malformed
     * input both get the incorrect-format message.
     */
    private fun validateEmailField(text: MaterialEditText): Boolean {
        return FieldValidator(text)
            .validate(
                R.string.error_incorrect_format,
                EmailNotEmptyPredicate()
            )
    }

    /**
     * Passes the login response bundle to generateKeys. On success, both dialogs close and
     * finishLogin ends the screen. On failure, both dialogs close and the message is shown in an
     * alert, so the user stays on the login form.
     */
    private fun  setupKeyStorage(data: Bundle) {
        generateKeys(object : KeyStoredListener {

            override fun onKeyStored() {
                userProfile2FaDialog.setLoading(false)
                userProfile2FaDialog.dismissDialog()
                if (progressDialogBuilder.isShowing) {
                    progressDialogBuilder.dismiss()
                }
                this@LoginRegistrationFragment.finishLogin()
            }
        }, object : EncryptionHelper.FailCallback{
            override fun onFailed(message: String) {
                if (progressDialogBuilder.isShowing) {
                    progressDialogBuilder.dismiss()
                }
                userProfile2FaDialog.setLoading(false)
                userProfile2FaDialog.dismissDialog()

                AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setTitle("Error")
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }, data)
    }

    /**
     * Both conditions must hold to leave this screen. For example, a team member with 0 unsynced
     * items goes straight to startLogin, while one with 3 opens TeamLoginActivity and continues in
     * onActivityResult under code 31. Missing keys default to false and 0, which also leads to
     * startLogin.
     */
    private fun  handleTeamMembership(data: Bundle) {
        val isTeamMember = data.getBoolean("bundle_is_team_member", false)
        val unsyncedDataCount = data.getInt("bundle_unsynced_data_count", 0)
        if (isTeamMember && unsyncedDataCount > 0) {
            val intent = Intent(context, TeamLoginActivity::class.java)
            startActivityForResult(
                intent,
                31
            )
        } else {
            startLogin()
        }
    }

    /**
     * A single shared instance that cancels and then dismisses whichever dialog it is attached to.
     */
    private object DialogDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
            dialog.dismiss()
        }
    }

    /**
     * type is the HTTP status from the service reply. 490 shows the minimal-version model's text
     * on the password field and closes the two-factor dialog. 487 drives the two-factor flow. Any
     * other status shows a locked dialog, the server's detail, or the wrong login/password
     * message, in that order of preference. A JsonSyntaxException is only reported to Crashlytics,
     * with no message on screen.
     */
    private fun handleLoginError(type: Int, json: String) {
        try {
            val gson = Gson()
            when (type) {
                490 -> {
                    val errorModel =
                        gson.fromJson(json, MinimalVersionErrorModel::class.java)
                    showLoginError(errorModel.toString())
                    requireView()
                        .findViewById<MaterialEditText>(IdResources.editTextPassword)
                        .setHideUnderline(false)
                    requireView()
                        .findViewById<MaterialEditText>(IdResources.editTextPassword)
                        .error = errorModel.toString()
                    if (userProfile2FaDialog.isDialogShowing) {
                        userProfile2FaDialog.dismissDialog()
                    }
                }
                487 -> {
                    val authyErrorModel =
                        gson.fromJson(json, UserLoginErrorModel::class.java)
                    when {
                        authyErrorModel == null -> showLoginError("Unexpected error. Please try again later.")
                        // Entering a token sets it on the view model's userAuth and sends the
                        // login again. Its reply comes back as "action_login".
                        authyErrorModel.isAuthiCodeRequired -> {
                            userProfile2FaDialog.requestToken(object : TwoFactorManager.TokenListener {
                                override fun onTokenEntered(token: String) {
                                    userProfile2FaDialog.setLoading(true)
                                    val userAuthJson = loginViewModel.userAuth
                                    userAuthJson?.authyToken = token
                                    syncServiceHelper.startExperimentalLogin(loginViewModel.userAuth)
                                }
                            })
                        }
                        // If neither flag is set, this branch shows nothing.
                        authyErrorModel.isAuthyCode -> userProfile2FaDialog.showError(authyErrorModel.authyError)
                    }
                }
                else -> {
                    val authErrorModel =
                        gson.fromJson<UserLoginErrorModel>(json, UserLoginErrorModel::class.java)
                    // Gson returns null for an empty body, which is what the callers' "" fallback
                    // produces. That case falls to the generic error.
                    if (authErrorModel != null) {
                        when {
                            authErrorModel.isAuthBlocked -> {
                                val builder =
                                    AlertDialog.Builder(activity)
                                AlertDialogs(builder)
                                    .temporarilyLocked()
                                    .setPositiveButton(
                                        R.string.ok,
                                        DialogDismissListener
                                    )
                                    .show()
                            }
                            !TextUtils.isEmpty(authErrorModel.detail) -> {
                                showLoginError(authErrorModel.detail)
                                requireView()
                                    .findViewById<MaterialEditText>(IdResources.editTextPassword)
                                    .setHideUnderline(false)
                                requireView()
                                    .findViewById<MaterialEditText>(IdResources.editTextPassword)
                                    .error = authErrorModel.detail
                            }
                            else -> {
                                showLoginErrorResource(R.string.error_wrong_login_password)
                                requireView()
                                    .findViewById<MaterialEditText>(IdResources.editTextPassword)
                                    .setHideUnderline(false)
                                requireView()
                                    .findViewById<MaterialEditText>(IdResources.editTextPassword)
                                    .error = getString(R.string.error_wrong_login_password)
                            }
                        }
                    } else {
                        showLoginError("Unexpected error. Please try again later.")
                        requireView()
                            .findViewById<MaterialEditText>(IdResources.editTextPassword)
                            .setHideUnderline(false)
                        requireView()
                            .findViewById<MaterialEditText>(IdResources.editTextPassword)
                            .error = "Unexpected error. Please try again later."
                    }

                }
            }
        } catch (error: JsonSyntaxException) {
            Crashlytics.logException(error)
        }
    }

    /**
     * On "action_login" with 200 or 201, the app is unlocked, the login is tracked and the header
     * reset is posted before key storage starts. The progress dialog stays open until the key
     * storage callbacks close it.
     */
    override fun handleServiceAction(action: String, status: Int, data: Bundle) {
        when (action) {
            "action_login" -> {
                when (status) {
                    HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> {
                        TermiusApplication.setLocked(false)
                        AnalyticsTracker.getAvoAnalytics()
                            .trackLogin(AvoAnalytics.AppPlatform.ANDROID_APP, loginViewModel.email)
                        EventBusHolder.getEventBus()
                            .post(ResetHeaderEvent())
                        this.setupKeyStorage(data)
                    }
                    else -> {
                        userProfile2FaDialog.setLoading(false)
                        handleLoginError(status, data.getString("bundle_error_body") ?: "")
                        if (progressDialogBuilder.isShowing) {
                            progressDialogBuilder.dismiss()
                        }
                    }
                }
            }
            "action_check_team_membership" -> {
                // Any status outside 200..299 is an error. Every Throwable from the error handling
                // is caught, so the dialogs below are still reset.
                if (status < 200 || status > 299) {
                    try {
                        handleLoginError(status, data.getString("bundle_error_body") ?: "")
                    } catch (error : Throwable) {
                        timber.log.Timber.e(error)
                        Crashlytics.logException(error)
                    }

                    userProfile2FaDialog.setLoading(false)
                    if (progressDialogBuilder.isShowing) {
                        progressDialogBuilder.dismiss()
                    }
                } else {
                    handleTeamMembership(data)
                }
            }
            "action_reset_password" -> {
                // The progress dialog is closed for any status, but only 201 gets a confirmation
                // toast. Other statuses give no feedback.
                if (progressDialogBuilder.isShowing) progressDialogBuilder.dismiss()
                if (status == HttpURLConnection.HTTP_CREATED) {
                    showToast(R.string.toast_password_reset_instructions)
                }
            }
        }
    }

    /**
     * getResult throws ApiException when Google sign-in failed; that path dismisses the progress
     * dialog and reports the error. The completion listener is tied to the activity. It dismisses
     * the progress dialog whether or not the Firebase sign-in succeeded, and a user without an
     * email changes nothing else.
     */
    private fun handleSignInTask(task: Task<GoogleSignInAccount>) {
        val activity = activity
        if (activity != null) {
            try {
                val account = task.getResult(ApiException::class.java) ?: return
                val credential = GoogleAuthProvider.getCredential(account.idToken, null)

                // Signs in to Firebase with the Google account and switches to the encryption password step
                firebaseAuth.signInWithCredential(credential)
                    .addOnCompleteListener(activity) {
                        if (it.isSuccessful) {
                            val user = firebaseAuth.currentUser
                            if (user != null) {
                                user.email?.let { email ->
                                    showEncryptionPasswordMode(email)
                                }
                            } else {
                                timber.log.Timber.e("user is null")
                            }
                        } else {
                            timber.log.Timber.e(it.exception)
                        }
                        progressDialogBuilder.dismiss()
                    }
            } catch (e: ApiException) {
                progressDialogBuilder.dismiss()
                Crashlytics.logException(e)
                return
            }
        }

    }

    /**
     * Locks the email field to the given address, relabels the login button as Done and hides the
     * Google button. The button still calls performLogin, so the same validation and team
     * membership check run with this email and the entered password.
     */
    private fun showEncryptionPasswordMode(email: String) {
        (activity as? AppCompatActivity)?.supportActionBar?.title =
            getString(R.string.enter_encryption_password_title)
        requireView().findViewById<MaterialEditText>(IdResources.editTextLogin).isEnabled = false
        requireView().findViewById<MaterialEditText>(IdResources.editTextLogin).setText(email)
        requireView().findViewById<MaterialButton>(IdResources.login_button).text =
            getText(R.string.done)
        requireView().findViewById<MaterialButton>(IdResources.google_sign_in_button).visibility =
            View.GONE
        requireView().findViewById<MaterialEditText>(IdResources.editTextPassword).requestFocus()

    }

    companion object {

        /**
         * Request code for the Google sign-in intent, matched in onActivityResult. It must differ
         * from codes 31 and 2, which this fragment also uses.
         */
        internal const val RC_SIGN_IN = 555

        /**
         * With a null email the bundle stays empty, so initViews neither shows the "already have
         * an account" view nor prefills the field.
         */
        fun newInstance(alreadyEnteredEmail: String? = null): LoginRegistrationFragment {
            val bundle = Bundle()
            val fragment = LoginRegistrationFragment()
            if (alreadyEnteredEmail != null) {
                bundle.putBoolean("is_already_have_account", true)
                bundle.putString("already_entered_email", alreadyEnteredEmail)
            }
            fragment.arguments = bundle
            return fragment
        }
    }


}
