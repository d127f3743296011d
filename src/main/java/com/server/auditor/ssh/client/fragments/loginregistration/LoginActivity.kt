/*
 * Hosts the login and registration flow in a single fragment container. onCreate copies the
 * launching intent's action and extras, plus two stored preference strings, into a
 * LoginRegistrationViewModel. setupToolbar and showInitialFragment then branch on those values,
 * with their cases in the same order, to pick the title and the first screen. The activity is
 * registered on the event bus from onCreate until onDestroy. A TokenHolder event swaps in a login
 * fragment that carries the event's token.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.SshBaseFragmentActivity
import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.utils.EventBusHolder
import com.server.auditor.ssh.client.utils.ThemeUtils
import com.server.auditor.ssh.client.utils.ToolbarTinter
import org.greenrobot.eventbus.Subscribe

class LoginActivity : SshBaseFragmentActivity() {

    private lateinit var loginViewModel: LoginRegistrationViewModel

    /**
     * The order of cases matters. The login action wins even for a logged-in user with stored
     * purchase data. After that, the trial action gets a registration fragment with the
     * subscription id, and any other action gets a plain registration fragment.
     */
    private fun showInitialFragment() {
        val fragmentToDisplay = when {
            loginViewModel.promoCode == "sa_action_login" -> {
                LoginRegistrationFragment.newInstance()
            }
            // A logged-in user with a stored purchase only needs the subscription updated
            TermiusStorage.getInstance().isLoggedIn && !TextUtils.isEmpty(loginViewModel.ssoToken)
                    && !TextUtils.isEmpty(loginViewModel.authSource) -> {
                // This branch finishes the activity and returns, so no fragment transaction runs.
                AdapterRegistry.getInstance().syncServiceHelper.updateSubscription(this, loginViewModel.ssoToken, loginViewModel.authSource)
                finish()
                return
            }
            else -> {
                if (loginViewModel.promoCode == "sa_action_registration_for_trial") {
                    RegistrationFragment.newInstance(true, loginViewModel.subscriptionId)
                } else {
                    RegistrationFragment.newInstance()
                }
            }
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragmentToDisplay)
            .commit()
    }

    /**
     * The conditions match those in showInitialFragment, so the title fits the screen that was
     * chosen.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            when {
                "sa_action_login" == loginViewModel.promoCode -> actionBar.setTitle(R.string.login_screen)
                TermiusStorage.getInstance().isLoggedIn && !TextUtils.isEmpty(loginViewModel.ssoToken)
                        && !TextUtils.isEmpty(loginViewModel.authSource) -> {
                    actionBar.setTitle(R.string.update_subscription_screen)
                }
                else -> actionBar.setTitle(R.string.registration_screen)
            }
            actionBar.setDisplayHomeAsUpEnabled(true)

            ToolbarTinter.tintToolbar(
                toolbar,
                ThemeUtils.resolveThemeAttribute(
                    this, R.attr.toolbarElementColor
                )
            )
        }
    }

    /**
     * Puts the given layout inside the login container layout's content_frame. rootContentView and
     * that frame are then handed to attachContentView.
     */
    override fun inflateContentLayout(layoutId: Int) {
        setContentView(R.layout.login_flat_toolbar_scroll_activity_container)
        val contentContainer = findViewById<View>(R.id.content_frame) as ViewGroup
        View.inflate(this, layoutId, contentContainer)
        val rootContainer = findViewById<View>(R.id.rootContentView)
        attachContentView(rootContainer, contentContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        inflateContentLayout(R.layout.fragment_container)
        // Registered here so the @Subscribe handler can receive events. It is unregistered in
        // onDestroy.
        EventBusHolder.getEventBus().register(this)
        loginViewModel = ViewModelProviders.of(this)[LoginRegistrationViewModel::class.java]
        val intent = intent
        if (intent != null) {
            loginViewModel.promoCode = intent.action
            // subscriptionId is set only when the extra is present. Otherwise the view model keeps
            // its own value.
            if (intent.hasExtra("future_type")) {
                loginViewModel.subscriptionId = intent.getIntExtra("future_type", 109)
            }
            // The sso_email extra is stored as otpCode, and it also turns the trial on.
            if (intent.hasExtra("sso_email")) {
                loginViewModel.otpCode = intent.getStringExtra("sso_email")
                loginViewModel.isTrialEnabled = true
            }
        }
        // Both values default to empty strings. A missing preference makes TextUtils.isEmpty true
        // and skips the update-subscription branch.
        loginViewModel.ssoToken = TermiusStorage.getInstance().preferences.getString(
            "sa_pro_purchase_tooken",""
        )
        loginViewModel.authSource = TermiusStorage.getInstance().preferences.getString(
            "sa_pro_subscription_sku",""
        )
        setupToolbar()
        // Only a fresh start picks a fragment, because after recreation the fragment manager
        // restores the previous one. setupToolbar chose its title from the intent, so the title is
        // reset to login when the restored fragment is the login one.
        if (savedInstanceState == null) {
            showInitialFragment()
        } else if (supportFragmentManager.findFragmentById(R.id.container) is LoginRegistrationFragment) {
            supportActionBar?.setTitle(R.string.login_screen)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHolder.getEventBus().unregister(this)
    }

    @Subscribe
    fun onRegistrationFailed(event: TokenHolder) {
        // Replaces whatever the container holds with a login fragment built from the event's
        // token. The bar is then retitled to match.
        val loginFragment = LoginRegistrationFragment.newInstance(event.token)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, loginFragment)
            .commit()

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.login_screen)
        }
    }

    companion object
}
