/*
 * Handles account sign-up: it collects an email and a password, grades the password while it is
 * typed, and passes the requests to the sync service helper. Sign-up is a chain of service round
 * trips. performLogin validates the input and checks the username, then handleServiceAction
 * receives each answer by action name and starts the next step: register, then startLogin after a
 * 201, and key generation on an action_login success, after which the activity finishes. Password
 * feedback goes from the text watcher into PasswordStrengthStatusViewModel and comes back through
 * its strengthResult observer, which switches the done button and the warning views. An optional
 * Google path signs in through Firebase and then switches the screen to encryption-password setup
 * for the returned email.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Placeholder
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.crashlytics.android.Crashlytics
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.gson.Gson
import com.nulabinc.zxcvbn.Strength
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.IdResources
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.billing.SkuIds
import com.server.auditor.ssh.client.crypto.EncryptionHelper
import com.server.auditor.ssh.client.crypto.api.KeyStoredListener
import com.server.auditor.ssh.client.onboarding.SocialLoginExperiment
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity
import com.server.auditor.ssh.client.synchronization.api.models.SASettings
import com.server.auditor.ssh.client.synchronization.api.models.user.AmplitudeSession
import com.server.auditor.ssh.client.synchronization.api.models.user.User
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.MinimalVersionErrorModel
import com.server.auditor.ssh.client.utils.EmailFormatValidator
import com.server.auditor.ssh.client.utils.EventBusHolder
import com.server.auditor.ssh.client.utils.ThemeUtils
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics
import com.server.auditor.ssh.client.utils.asyncOnlineChecker
import com.server.auditor.ssh.client.widget.PasswordStrengthBar
import java.util.Locale

class RegistrationFragment : BaseLoginFragment() {

    /**
     * Created in onCreate and scoped to this fragment. It holds currentPassword (the experiment
     * value), passwordLength (taken from the arguments), the strength LiveData and the breach
     * check.
     */
    private lateinit var passwordStrengthStatusViewModel: PasswordStrengthStatusViewModel
    /**
     * Assigned in onCreate only when an activity is attached. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Also assigned only in onCreate with an attached activity. handleSignInResult reads
     * currentUser from it after the credential sign-in.
     */
    private lateinit var firebaseAuth: FirebaseAuth

    /**
     * Builds the User request from the stored email and registration password plus any pending
     * Play purchase. It sends this either as a trial registration or as a normal registration, and
     * the answer arrives in handleServiceAction.
     */
    private fun register() {
        // Reads pending purchase data. Both keys are removed again after a 201 on
        // action_registration, so a later registration no longer carries them. The SKU falls back
        // to SkuIds.ANNUAL_SKU when nothing is stored.
        val purchaseToken = loginViewModel.storageRepository.getString("sa_pro_purchase_tooken", "")
        val subscriptionSku = loginViewModel.storageRepository.getString("sa_pro_subscription_sku", SkuIds.ANNUAL_SKU)
        val packageName = activity!!.packageName
        var session: AmplitudeSession? = null

        // The AmplitudeSession is attached only when both analytics ids are known. If either id is
        // null, the user is sent with a null session.
        if (AvoAnalytics.getInstance().sessionId != null && AvoAnalytics.getInstance().deviceId != null) {
            session = AmplitudeSession(
                AvoAnalytics.getInstance().sessionId!!,
                AvoAnalytics.getInstance().deviceId!!,
                null
            )
        }

        val user = User(
            loginViewModel.email,
            loginViewModel.registrationPassword,
            loginViewModel.registrationPassword,
            session,
            "google_play",
            purchaseToken,
            subscriptionSku,
            "",
            packageName
        )

        // True only for a trial sign-up whose passwordLength is exactly 117. passwordLength is
        // read from the future_type argument in onViewCreated; when that argument is absent the
        // value is 109, so this flag is false.
        val isTrialLengthPasswordSelected =
            arguments?.getBoolean("is_trial", false) == true && passwordStrengthStatusViewModel.passwordLength == 117
        // Trial sign-ups return here, so only one of the two registration calls is ever made.
        if (arguments?.getBoolean("is_trial", false) == true) {
            AdapterRegistry.getInstance()
                .syncServiceHelper
                .registrationForTrial(user, isTrialLengthPasswordSelected)
            return
        }

        AdapterRegistry.getInstance().syncServiceHelper.registration(user)
    }

    /**
     * Used when action_login fails. It closes the progress dialog if it is open, shows the
     * wrong-password message and marks the password field with it, turning the field's underline
     * back on.
     */
    private fun showWrongPasswordError() {
        if (progressDialogBuilder.isShowing) {
            progressDialogBuilder.dismiss()
        }

        showLoginErrorResource(R.string.error_wrong_login_password)
        requireView().findViewById<MaterialEditText>(IdResources.editTextPassword).setHideUnderline(false)
        requireView().findViewById<MaterialEditText>(IdResources.editTextPassword).error =
            getString(R.string.error_wrong_login_password)
    }

    /**
     * Hides the breach-check link, its progress row and the hibp_info link. It is used when fresh
     * strength feedback replaces an earlier breach result.
     */
    private fun hideHibpEvents() {
        requireView().findViewById<AppCompatTextView>(IdResources.check_password_hibp_events).visibility =
            View.GONE
        requireView().findViewById<LinearLayout>(IdResources.hibp_checking_progress).visibility =
            View.GONE
        requireView().findViewById<AppCompatTextView>(IdResources.hibp_info).visibility = View.GONE
    }

    /**
     * Hides the warning line and both suggestion lines but leaves their text. showPasswordWarning
     * and showSuggestions overwrite that text the next time they run.
     */
    private fun hidePasswordStrengthSuggestions() {
        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_warning).visibility =
            View.GONE
        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion1).visibility =
            View.GONE
        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion2).visibility =
            View.GONE
    }

    private fun setupAlreadyHaveAccountLink() {
        requireView().findViewById<LinearLayout>(IdResources.alreadyHaveAnAccountLayout).visibility =
            View.VISIBLE

        // The start of LoginActivity is posted to the current looper, so it runs after this click
        // handler has already asked the activity to finish. FLAG_ACTIVITY_FORWARD_RESULT passes
        // this activity's result target on to LoginActivity.
        requireView().findViewById<Button>(IdResources.alreadyHaveAnAccount)
            .setOnClickListener {
                Handler().post {
                    val intentLogin = Intent(context, LoginActivity::class.java)
                    intentLogin.action = "sa_action_login"
                    intentLogin.putExtra("is_need_update_subscription", true)
                    intentLogin.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    startActivity(intentLogin)
                }
                activity?.finish()
            }
    }

    /**
     * Wires the strength feedback loop. Typing feeds the view model, and its strengthResult
     * observer redraws the bar and decides whether the done button is enabled.
     */
    private fun setupPasswordStrength() {
        requireView().findViewById<PasswordStrengthBar>(IdResources.password_strength_bar).visibility =
            View.VISIBLE

        // Null results are ignored. With the value restricted-registration, a score below 4 leaves
        // the button disabled and a score of 4 enables it; with any other value, every non-null
        // result enables it. Example: restricted-registration with score 3 keeps done disabled.
        passwordStrengthStatusViewModel.strengthResult.observe(this, Observer<Strength?> { strength ->
            if (strength != null) {
                requireView().findViewById<MaterialButton>(IdResources.login_button).isEnabled =
                    passwordStrengthStatusViewModel.currentPassword != "restricted-registration"
                setStrengthBar(strength)
                requireView().findViewById<Placeholder>(IdResources.placeholder1).visibility =
                    View.VISIBLE
                // 4 is the top zxcvbn score. Under baseline, all extra feedback is hidden. Under
                // any other value, the breach-check link from showPasswordStrength is offered
                // instead of suggestions.
                if (strength.score == 4) {
                    requireView().findViewById<MaterialButton>(IdResources.login_button).isEnabled =
                        true
                    if (passwordStrengthStatusViewModel.currentPassword != "baseline") {
                        hidePasswordStrengthSuggestions()
                        showPasswordStrength(strength)
                        requireView().findViewById<AppCompatTextView>(IdResources.hibp_info).visibility =
                            View.GONE
                    } else {
                        hideHibpEvents()
                        requireView().findViewById<AppCompatTextView>(IdResources.hibp_info).visibility =
                            View.GONE
                    }
                    return@Observer
                } else if (passwordStrengthStatusViewModel.currentPassword != "baseline") {
                    showFeedbackFor(strength)
                } else {
                    hideHibpEvents()
                    hidePasswordStrengthSuggestions()
                }
            }
        })

        requireView().findViewById<MaterialEditText>(IdResources.editTextPassword)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // cancelBreachCheck is called before onPasswordChanged on every edit,
                    // including deleting the field down to empty. A running check therefore never
                    // outlives the text it was started for.
                    passwordStrengthStatusViewModel.cancelBreachCheck()
                    val password = editable.toString()
                    passwordStrengthStatusViewModel.onPasswordChanged(password)
                }

                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            })
    }

    private fun setupPasswordRequirementNote() {
        val noteFirstPart = getString(R.string.password_requirement_note_part1)
        val noteSecondPart = getString(R.string.password_requirement_note_part2)

        val spannableStringBuilder = SpannableStringBuilder(noteFirstPart)
        // The start offset skips the first part and the single space appended after it, so the
        // styled range is exactly the second part. Example: a 10-character first part gives start
        // 11, and a 5-character second part makes end 16, which styles indices 11 through 15.
        val start = noteFirstPart.length + 1
        spannableStringBuilder.append(' ').append(noteSecondPart)

        val end = spannableStringBuilder.length
        // Opens the learn-more link when some activity can handle ACTION_VIEW for it. Otherwise it
        // shows the link text in a dialog. Nothing happens if the fragment has no activity.
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(v: View) {
                val link = getString(R.string.learn_more_about_encryption_link)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                activity?.let {
                    if (intent.resolveActivity(it.packageManager) != null) {
                        startActivity(intent)
                    } else {
                        AlertDialog.Builder(it).apply {
                            setTitle(R.string.message_could_not_open_browser)
                            setMessage(link)
                            setPositiveButton(android.R.string.ok, null)
                        }.show()
                    }
                }
            }
        }

        // The color, underline and click spans all share the same start and end, so the whole
        // second part looks like a link and acts as one.
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(
                ThemeUtils.resolveThemeAttribute(
                    requireView().findViewById<TextView>(IdResources.password_requirement_note).context,
                    R.attr.colorAccent
                )
            ),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableStringBuilder.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // LinkMovementMethod is what lets the ClickableSpan receive taps, and BufferType.SPANNABLE
        // keeps the spans on the displayed text.
        requireView().findViewById<TextView>(IdResources.password_requirement_note).movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(IdResources.password_requirement_note).setText(
            spannableStringBuilder,
            TextView.BufferType.SPANNABLE
        )
    }

    /**
     * Relabels the shared login button as done and routes its clicks to performLogin, which in
     * this fragment starts registration.
     */
    private fun setupDoneButton() {
        requireView().findViewById<MaterialButton>(IdResources.login_button).setText(R.string.done)
        requireView().findViewById<MaterialButton>(IdResources.login_button)
            .setOnClickListener { performLogin() }
    }

    /**
     * Swaps the breach-check link for its progress row while the check is running.
     */
    private fun showHibpCheckingProgress() {
        requireView().findViewById<AppCompatTextView>(IdResources.check_password_hibp_events).visibility =
            View.GONE
        requireView().findViewById<LinearLayout>(IdResources.hibp_checking_progress).visibility =
            View.VISIBLE
    }

    /**
     * Checks run in order: email present, email format, password present. The first failure closes
     * the progress dialog and shows its own error, and only input that passes all three goes on.
     * Example: an empty email reports enter_email even when the password is also empty.
     */
    private fun validateFields() {
        if (TextUtils.isEmpty(loginViewModel.email)) {
            progressDialogBuilder.dismiss()
            showLoginErrorResource(R.string.enter_email)
        } else if (!EmailFormatValidator.isValid(loginViewModel.email)) {
            progressDialogBuilder.dismiss()
            showLoginErrorResource(R.string.error_incorrect_format)
        } else if (TextUtils.isEmpty(loginViewModel.password)) {
            progressDialogBuilder.dismiss()
            requireView().findViewById<MaterialEditText>(IdResources.editTextPassword).error =
                getString(R.string.error_empty_password)
        } else {
            // Saves the sync-identities checkbox state under its settings key, then asks the
            // service about the email. The answer comes back asynchronously and is handled in the
            // action_check_username branch.
            loginViewModel.storageRepository.edit()
                .putBoolean(
                    getString(R.string.settings_key_sync_identities),
                    requireView().findViewById<CheckBox>(IdResources.checkBoxSyncSshKeyPassword).isChecked
                )
                .apply()

            checkUserName2()
        }
    }

    private fun checkUserName2() {
        val factory = AdapterRegistry.getInstance()
        factory.syncServiceHelper.checkUserName(loginViewModel.email)
    }


    /**
     * Adapts the shared login layout for sign-up. It prefills a known email, hides the sync
     * checkbox and the forgot-password button, relabels the password hint, and wires strength,
     * link and button handling. The view must already exist, because every step calls
     * requireView().
     */
    override fun initViews() {
        super.initViews()

        if (!TextUtils.isEmpty(loginViewModel.email)) {
            requireView().findViewById<MaterialEditText>(IdResources.editTextLogin).setText(loginViewModel.email)
        }

        requireView().findViewById<CheckBox>(IdResources.checkBoxSyncSshKeyPassword).visibility = View.GONE
        requireView().findViewById<Button>(IdResources.buttonForgotPassword).visibility = View.GONE
        requireView().findViewById<MaterialEditText>(IdResources.editTextPassword)
            .setFloatingLabelText(getString(R.string.set_password_hint))

        setupPasswordStrength()
        setupAlreadyHaveAccountLink()
        setupDoneButton()

        // The Google button is shown only for the newWelcomeWithGoogle variant. Request code 7837
        // must match the one checked in onActivityResult. The progress dialog opened here stays up
        // until handleSignInResult closes it.
        if (SocialLoginExperiment.INSTANCE.socialLoginVariant == "newWelcomeWithGoogle") {
            requireView().findViewById<MaterialButton>(IdResources.google_sign_in_button).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(IdResources.google_sign_in_button)
                .setOnClickListener {
                    val signInIntent: Intent = googleSignInClient.signInIntent
                    startActivityForResult(
                        signInIntent,
                        7837
                    )
                    progressDialogBuilder.show(it.context)

                }
        } else {
            requireView().findViewById<MaterialButton>(IdResources.google_sign_in_button).visibility = View.GONE
        }

        // When trial is enabled and an email is already known, the screen goes straight to
        // encryption-password setup with the email locked.
        if (loginViewModel.isTrialEnabled && loginViewModel.email != null) {
            showEncryptionSetup(loginViewModel.email!!)
        }
    }

    /**
     * Does nothing; the button's action is set by setupDoneButton from initViews instead.
     */
    override fun setupLoginFlow() {}

    /**
     * Goes ahead only when asyncOnlineChecker reports a connection; offline it shows a toast and
     * leaves the progress dialog alone. saveInputFields runs before validateFields, which reads
     * the email and password from loginViewModel. The dialog is shown only if it is not already
     * open, so repeated taps do not stack it.
     */
    override fun performLogin() {
        asyncOnlineChecker { isOnline ->
            if (isOnline) {
                saveInputFields()

                if (!progressDialogBuilder.isShowing) {
                    progressDialogBuilder.show(context)
                }

                validateFields()
            } else {
                showToast(R.string.toast_internet_available)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 7837, the one used for the Google sign-in intent, is handled here.
        if (requestCode == 7837) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    /**
     * Creates the fragment-scoped view model before any view setup and sets its currentPassword
     * from PasswordStrengthExperiment. The Google client requests an ID token for
     * default_web_client_id, which GoogleAuthProvider needs later in handleSignInResult. Outside
     * trial mode, any earlier Firebase and Google sign-in is cleared.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        passwordStrengthStatusViewModel =
                ViewModelProviders.of(this).get(PasswordStrengthStatusViewModel::class.java)
                .also {
                    it.currentPassword = PasswordStrengthExperiment.getPasswordStrength()
                }
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        activity?.let {
            googleSignInClient = GoogleSignIn.getClient(it, gso)
            firebaseAuth = FirebaseAuth.getInstance()

            if (!loginViewModel.isTrialEnabled) {
                firebaseAuth.signOut()
                googleSignInClient.signOut()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Copies future_type into passwordLength, using 109 when the bundle lacks that key.
        // register() and the trial analytics read this value. Without arguments, the view model's
        // value is left unchanged.
        arguments?.let {
            passwordStrengthStatusViewModel.passwordLength =
                    it.getInt(
                        "future_type",
                        109
                    )
        }
    }

    /**
     * Turns the form into encryption-password setup for a known email. The title changes, the
     * email is filled in and locked, the requirement note is shown, and the Google button and
     * login link are hidden. It is reached from initViews in trial mode and after a successful
     * Google sign-in.
     */
    private fun showEncryptionSetup(email: String) {
        (activity as? AppCompatActivity)?.supportActionBar?.title =
            getString(R.string.set_encryption_password_title)
        requireView().findViewById<MaterialEditText>(IdResources.editTextLogin).isEnabled = false
        requireView().findViewById<MaterialEditText>(IdResources.editTextLogin).setText(email)
        requireView().findViewById<MaterialButton>(IdResources.login_button)
            .setText(getText(R.string.done))

        setupPasswordRequirementNote()
        requireView().findViewById<MaterialButton>(IdResources.google_sign_in_button).visibility =
            View.GONE
        requireView().findViewById<LinearLayout>(IdResources.alreadyHaveAnAccountLayout).visibility =
            View.GONE
        requireView().findViewById<TextView>(IdResources.password_requirement_note).visibility =
            View.VISIBLE
        requireView().findViewById<MaterialEditText>(IdResources.editTextPassword).requestFocus()
    }

    /**
     * An empty warning hides the line. A non-empty warning also hides placeholder1 so the text
     * takes its place.
     */
    private fun showPasswordWarning(warning: String) {
        if (warning.isNotEmpty()) {
            requireView().findViewById<Placeholder>(IdResources.placeholder1).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(IdResources.password_strength_warning).text = warning
            requireView().findViewById<AppCompatTextView>(IdResources.password_strength_warning).visibility = View.VISIBLE
        } else {
            requireView().findViewById<AppCompatTextView>(IdResources.password_strength_warning).visibility = View.GONE
        }
    }

    /**
     * Feedback is always read in English, whatever the device locale. An empty password clears all
     * suggestions and breach views, so erasing the field leaves no old hints.
     */
    private fun showFeedbackFor(strength: Strength) {
        val password = strength.password
        if (password.isNotEmpty()) {
            hideHibpEvents()
            val passwordWarning = strength.feedback.getWarning(Locale.ENGLISH)
            showPasswordWarning(passwordWarning)
            val passwordSuggestions = strength.feedback.getSuggestions(Locale.ENGLISH)
            showSuggestions(passwordSuggestions)
        } else {
            hidePasswordStrengthSuggestions()
            hideHibpEvents()
        }
    }

    private fun setStrengthBar(strength: Strength) {
        requireView().findViewById<PasswordStrengthBar>(IdResources.password_strength_bar)
            .setStrength(strength)
    }


    /**
     * Reads the password from the field at the time of the click, not from the Strength object.
     * The view model later calls the callback with the breach count.
     */
    private fun runPasswordCheck(callback: (breachCount: Int) -> Unit) {
        val password = requireView().findViewById<MaterialEditText>(IdResources.editTextPassword).text.toString()
        passwordStrengthStatusViewModel.startPasswordBreachChecking(password, callback)
    }

    /**
     * Used only at score 4 outside baseline. It shows the link that starts the breach check; under
     * restricted-registration, a click disables done until a clean result comes back.
     */
    private fun showPasswordStrength(strength: Strength) {
        requireView().findViewById<Placeholder>(IdResources.placeholder1).visibility = View.GONE
        requireView().findViewById<LinearLayout>(IdResources.hibp_checking_progress).visibility =
            View.GONE
        requireView().findViewById<AppCompatTextView>(IdResources.check_password_hibp_events).visibility =
            View.VISIBLE
        requireView().findViewById<AppCompatTextView>(IdResources.check_password_hibp_events)
            .setOnClickListener {
                requireView().findViewById<MaterialButton>(IdResources.login_button).isEnabled =
                    passwordStrengthStatusViewModel.currentPassword != "restricted-registration"

                showHibpCheckingProgress()
                // The callback hides the link and the progress row, then shows hibp_info, which
                // opens the how_we_check_passwords page or shows it in a dialog when no browser is
                // found.
                runPasswordCheck { breachCount ->
                    requireView().findViewById<AppCompatTextView>(IdResources.check_password_hibp_events).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(IdResources.hibp_checking_progress).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatTextView>(IdResources.hibp_info).visibility =
                        View.VISIBLE
                    requireView().findViewById<AppCompatTextView>(IdResources.hibp_info)
                        .setOnClickListener {
                            val link = getString(R.string.how_we_check_passwords)
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                            activity?.let { activity ->
                                if (intent.resolveActivity(activity.packageManager) != null) {
                                    startActivity(intent)
                                } else {
                                    AlertDialog.Builder(activity).apply {
                                        setTitle(R.string.message_could_not_open_browser)
                                        setMessage(link)
                                        setPositiveButton(android.R.string.ok, null)
                                    }.show()
                                }
                            }
                        }
                    // Any breach replaces the suggestions with the breached warning and forces
                    // this same Strength object down to score 0 on the bar. Example: a count of 3
                    // under restricted-registration leaves done disabled, while a count of 0
                    // enables it in every variant.
                    if (breachCount > 0) {
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion1).text = ""
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion1).visibility = View.GONE
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion2).text = ""
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion2).visibility = View.GONE
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_warning).text = getString(R.string.password_was_breached_message)
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_warning).visibility = View.VISIBLE
                        strength.score = 0
                        requireView().findViewById<PasswordStrengthBar>(IdResources.password_strength_bar).setStrength(strength)
                        requireView().findViewById<MaterialButton>(IdResources.login_button).isEnabled =
                            passwordStrengthStatusViewModel.currentPassword != "restricted-registration"
                    } else {
                        // A clean result clears the warning, shows the not-pwned message on the
                        // first suggestion line and enables done.
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_warning).text = ""
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_warning).visibility = View.GONE
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion1).text = getString(R.string.password_is_not_pwned_message)
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion1).visibility = View.VISIBLE
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion2).text = ""
                        requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion2).visibility = View.GONE
                        requireView().findViewById<MaterialButton>(IdResources.login_button).isEnabled = true
                    }
                }
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * At most the first two suggestions are shown. Example: three suggestions fill both lines and
     * the third is dropped; a single suggestion hides the second line; an empty list hides both.
     */
    private fun showSuggestions(suggestions: List<String>) {
        if (suggestions.isNotEmpty()) {
            requireView().findViewById<Placeholder>(IdResources.placeholder1).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion1).text = suggestions[0]
            requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion1).visibility = View.VISIBLE
            if (suggestions.size > 1) {
                requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion2).text = suggestions[1]
                requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion2).visibility = View.VISIBLE
            } else {
                requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion2).visibility = View.GONE
            }
        } else {
            requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion1).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(IdResources.password_strength_suggestion2).visibility = View.GONE
        }
    }

    /**
     * Last step after a successful action_login answer: generates and stores keys from the
     * returned data. On success, if the fragment is still visible, it passes SASettings to
     * syncServiceHelper.putSettings and finishes the activity with RESULT_FIRST_USER. On failure,
     * it shows the error message in a dialog. Both paths first close the progress dialog if it is
     * open.
     */
    private fun registerEncryptionKey(data: Bundle) {
        generateKeys(object : KeyStoredListener {
            override fun onKeyStored() {
                if (progressDialogBuilder.isShowing) {
                    progressDialogBuilder.dismiss()
                }

                if (isVisible) {
                    val settings = SASettings(activity)
                    syncServiceHelper.putSettings(settings)
                    activity!!.run {
                        setResult(Activity.RESULT_FIRST_USER, intent)
                        finish()
                    }
                }
            }
        }, object : EncryptionHelper.FailCallback {
            override fun onFailed(errorMessage: String) {
                if (progressDialogBuilder.isShowing) {
                    progressDialogBuilder.dismiss()
                }

                AlertDialog.Builder(activity)
                    .setMessage(errorMessage)
                    .setTitle("Registration")
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }, data)
    }

    /**
     * Receives every sync service answer. disconnectGoogleApiClient runs first for each one, and
     * actions not listed below are ignored. Each branch either starts the next step or closes the
     * progress dialog and shows an error.
     */
    override fun handleServiceAction(action: String, resultCode: Int, data: Bundle) {
        disconnectGoogleApiClient()

        when (action) {
            "action_check_username" -> {
                // A 200 carries bundle_result. True means the email can be registered and
                // register() starts; false, or a missing value, means the email is already in use.
                if (resultCode == 200) {
                    val isUserValid = data.getBoolean("bundle_result", false)

                    if (isUserValid) {
                        register()
                    } else {
                        if (progressDialogBuilder.isShowing) {
                            progressDialogBuilder.dismiss()
                        }

                        showLoginErrorResource(R.string.this_email_already_used)
                        // For an email already in use, OK posts a TokenHolder with the typed email
                        // on the event bus, and cancel only closes the dialog.
                        activity?.let { activity ->
                            val builder = AlertDialog.Builder(activity).apply {
                                setTitle(R.string.existing_account)
                                setMessage(R.string.existing_account_dialog_text)
                                setPositiveButton(resources.getText(R.string.ok)) { _, _ ->
                                    EventBusHolder.getEventBus().post(
                                        TokenHolder(
                                            requireView().findViewById<MaterialEditText>(IdResources.editTextLogin)
                                                .text.toString()
                                        )
                                    )
                                }

                                // The negative label is upper-cased with Locale.ENGLISH, so the
                                // case rules do not depend on the device locale.
                                val negativeButtonText =
                                    resources.getText(R.string.cancel).toString().toUpperCase(Locale.ENGLISH)
                                setNegativeButton(negativeButtonText, CancelClickListener)
                            }
                            builder.create().apply {
                                // DialogShowListener needs the created dialog to reach its
                                // buttons, so it is attached to the result of create() before
                                // show().
                                setOnShowListener(DialogShowListener(this, activity))
                            }.show()
                        }
                    }
                } else {
                    // Any status other than 200 shows the server's message, or
                    // error_incorrect_format when the bundle has none.
                    val errorMessage = data.getString(
                        "bundle_result_message",
                        getString(R.string.error_incorrect_format)
                    )

                    if (progressDialogBuilder.isShowing) {
                        progressDialogBuilder.dismiss()
                    }

                    showLoginError(errorMessage)
                }
            }

            "action_registration" -> if (resultCode == 201) {
                // After a 201, the pending purchase token and SKU are removed, so a later
                // registration no longer reads them. Login then starts through startLogin.
                loginViewModel.storageRepository.edit().run {
                    remove("sa_pro_purchase_tooken")
                    remove("sa_pro_subscription_sku")
                    apply()
                }

                startLogin()
            } else {
                showErrorFromBundle(data)
            }
            "action_registration_for_trial" -> if (resultCode == 201) {
                // A 201 on trial registration records analytics with the password type derived
                // from passwordLength. It then returns the email and password to the caller
                // through the activity's intent with result code 2, marks the trial as registered
                // and finishes the activity.
                val passwordType = AvoAnalytics.getInstance()
                    .getPasswordStrengthName(passwordStrengthStatusViewModel.passwordLength)
                AvoAnalytics.getInstance().trackRegistration(
                    loginViewModel.email,
                    passwordType,
                    loginViewModel.isTrialEnabled
                )
                activity?.let {
                    it.intent.putExtra(TrialLoginActivity.EXTRA_NAME, loginViewModel.email)
                    it.intent.putExtra(TrialLoginActivity.EXTRA_PASSWORD,
                        requireView().findViewById<MaterialEditText>(IdResources.editTextPassword).text.toString())
                    it.setResult(2, it.intent)
                    TermiusStorage.getInstance().onTrialRegistered()
                    it.finish()
                }
            } else {
                // Code 490 carries a JSON body that is parsed as MinimalVersionErrorModel. Its
                // text is shown both as the login error and as the password field error. The
                // method returns here, so the generic bundle error is skipped.
                if (resultCode == 490) {
                    val errorBody = data.getString("bundle_error_body")
                    val errorModel = Gson().fromJson(
                        errorBody,
                        MinimalVersionErrorModel::class.java
                    )
                    showLoginError(errorModel.toString())
                    requireView().findViewById<MaterialEditText>(IdResources.editTextPassword).setHideUnderline(false)
                    requireView().findViewById<MaterialEditText>(IdResources.editTextPassword).error =
                        errorModel.toString()
                    if (progressDialogBuilder.isShowing)
                        progressDialogBuilder.dismiss()
                    return
                }
                showErrorFromBundle(data)
            }
            "action_login" -> if (resultCode == 200 ||
                resultCode == 201
            ) {
                // A 200 or 201 on login goes on to key generation; any other code is reported as a
                // wrong password.
                registerEncryptionKey(data)
            } else {
                showWrongPasswordError()
            }
        }
    }

    /**
     * Shared error path: shows bundle_result_message, or error_incorrect_format when it is
     * missing, after closing the progress dialog if it is open.
     */
    private fun showErrorFromBundle(data: Bundle) {
        val errorMessage = data.getString(
            "bundle_result_message",
            getString(R.string.error_incorrect_format)
        )

        if (progressDialogBuilder.isShowing) {
            progressDialogBuilder.dismiss()
        }

        showLoginError(errorMessage)
    }

    /**
     * Exchanges the Google account's ID token for a Firebase credential. On success, the Firebase
     * user's email opens encryption setup. getResult throws ApiException when Google sign-in
     * failed; the exception is logged to Crashlytics and the progress dialog is closed. Nothing
     * happens when the fragment has no activity.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        activity?.let { activity ->
            try {
                val account = completedTask.getResult(ApiException::class.java)
                account?.let {
                    val credential = GoogleAuthProvider.getCredential(account.idToken, null)
                    // The completion listener is bound to the activity, so it is removed if that
                    // activity stops before the sign-in completes.
                    firebaseAuth.signInWithCredential(credential)
                        .addOnCompleteListener(activity, OnCompleteListener<AuthResult> { task ->
                            if (task.isSuccessful) {
                                val user: FirebaseUser? = firebaseAuth.currentUser
                                if (user != null) {
                                    user.email?.let { email ->
                                        showEncryptionSetup(email)
                                    }
                                } else {
                                    timber.log.Timber.e("user is null")
                                }
                            } else {
                                timber.log.Timber.e(task.exception)
                            }
                            // Closes the progress dialog opened by the Google button after either
                            // Firebase outcome.
                            progressDialogBuilder.dismiss()
                        })
                }
            } catch (e: ApiException) {
                progressDialogBuilder.dismiss()
                Crashlytics.logException(e)
            }
        }
    }


    companion object {
        /**
         * is_trial is always stored, but future_type is stored only when given, so onViewCreated
         * otherwise falls back to 109. Example: newInstance(true, 117) makes register() send a
         * trial registration with the trial-length flag set.
         */
        fun newInstance(isTrial: Boolean = false, futureType: Int? = null): RegistrationFragment {
            return RegistrationFragment().apply {
                val bundle = Bundle()
                bundle.putBoolean("is_trial", isTrial)
                futureType?.let {
                    bundle.putInt("future_type", futureType)
                }
                arguments = bundle
            }
        }
    }
}
