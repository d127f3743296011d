package com.server.auditor.ssh.client.navigation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.billing.BillingManager
import com.server.auditor.ssh.client.billing.PremiumView
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent
import com.server.auditor.ssh.client.utils.SnackbarUtils
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker
import kotlinx.android.synthetic.main.termius_trial_expired_fragment_layout.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.core.Logger
import org.greenrobot.eventbus.Subscribe
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class TermiusTrialExpiredFragment : Fragment(), PremiumView, BillingManager.SubscriptionListener {
    private lateinit var viewModel: NavigationViewModel
    private var billingClient: BillingManager? = null
    private var purchaseHandled: Boolean = false
    private var restoreRequired: Boolean = false
    private val pageTabs = arrayListOf<NavigationItem>()
    private var selectedPage: Int = -1
    private var headerColor = Color.WHITE
    private var tabShadowColor = Color.WHITE
    private var titleColor = Color.WHITE
    private var pagerColor = Color.WHITE
    private var sheetColor = Color.WHITE
    private var sheetShadowColor = Color.WHITE
    private var firstSelection = true
    private var defaultSku: String = OLD
    private val parentJob = Job()
    private val scope = CoroutineScope(Dispatchers.Main + parentJob)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(NavigationViewModel::class.java)
        }

        return inflater.inflate(R.layout.termius_trial_expired_fragment_layout, container, false)
    }

    override fun onStart() {
        super.onStart()
        billingClient?.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        billingClient?.removeListener(this)
    }

    @Subscribe
    override fun onSubscriptionUpdated(event: SubscriptionRestoredEvent) {
        val sharedPreferences = TermiusStorage
            .getInstance()
            .preferences
        sharedPreferences
            .edit()
            .putBoolean("IS_TRIAL_PROMO_SHOWED", true)
            .apply()
        activity?.finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPlanTabs()

        fragmentManager?.let { _fragmentManager ->
            val pagerAdapter = TabPagerAdapter(_fragmentManager, pageTabs)
            tab_strip.setTabModelList(pageTabs)
            tab_strip.currentIdx = getInitialTabIndex()
            view_pager.adapter = pagerAdapter
            view_pager.setPageTransformer(false, FadePageTransformer)
            view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Rounds the scroll position to the nearest page so colors switch at the
                    // halfway point; with offset 0.6 on page 1, 1 + 0.6 + 0.5 = 2.1 truncates to
                    // page 2.
                    selectPage((position + positionOffset + 0.5f).toInt())
                }

                override fun onPageSelected(position: Int) {
                    // Only the last page counts as seen, and the flag makes the analytics event
                    // fire once per fragment instance.
                    if (position == pagerAdapter.count - 1) {
                        if (!purchaseHandled) {
                            purchaseHandled = true
                            Logger.debug("--- onPageSelected: %s count: %s", position, view_pager.adapter!!.count)
                            AnalyticsTracker.getInstance().trackPageSelected()
                        }
                    }
                }

                override fun onPageScrollStateChanged(state: Int) = Unit
            })
        }


        bottom_sheet_container.layoutTransition.apply {
            enableTransitionType(LayoutTransition.CHANGE_APPEARING)
            disableTransitionType(LayoutTransition.DISAPPEARING)
            disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING)
            setDuration(400L)
        }
        selectPage(getInitialTabIndex())
        viewModel.selectedItem.observe(this, Observer {
            it?.let {
                // The back button raises selectedItem, which lands here; a page after the first
                // moves one page left, otherwise the pager jumps to page 1 when the basic tab
                // exists, or the promo is dismissed.
                if (selectedPage > 0) {
                    view_pager.setCurrentItem(selectedPage - 1)
                } else {
                    if (viewModel.isEnabled) {
                        view_pager.setCurrentItem(1)
                    } else {
                        // Marks the trial promo as shown before finishing so it is not offered
                        // again; the same write happens in dismissTrialPromo and
                        // onSubscriptionUpdated.
                        val sharedPreferences = TermiusStorage
                            .getInstance()
                            .preferences
                        sharedPreferences
                            .edit()
                            .putBoolean("IS_TRIAL_PROMO_SHOWED", true)
                            .apply()
                        activity?.finish()
                    }
                }
            }
        })

        if (!viewModel.isEnabled) {
            header_title.text = getString(R.string.choose_plans_alt_title)
        } else {
            // The plan type is read off the main thread, then the title is set back on
            // Dispatchers.Main through the scope.
            scope.launch {
                val userPlan = withContext(Dispatchers.Default) {
                    return@withContext TermiusStorage
                        .getInstance()
                        .preferences
                        .getString("key_account_user_type", "")
                }
                if (userPlan == "GitHub student expired") {
                    header_title.text = getString(R.string.github_student_expired_choose_plan_to_continue_title)
                }
            }
        }

        viewModel.secondLine.observe(this, Observer {
            it?.let {
                // Each price observer joins the currency symbol in firstLine with an amount;
                // firstLine is set before the amounts in updatePrices, so the symbol is present
                // when these run.
                bindMonthlyButton(viewModel.firstLine.value + it)
            }
        })
        viewModel.priceAmount.observe(this, Observer {
            it?.let {
                bill_monthly_footer.text = getString(R.string.choose_plans_yearly_footer, viewModel.firstLine.value, it)
            }
        })
        viewModel.priceMajor.observe(this, Observer {
            it?.let {
                bindYearlyButton(viewModel.firstLine.value + it)
            }
        })
        viewModel.priceMinor.observe(this, Observer {
            it?.let {
                bill_yearly_footer.text = getString(R.string.choose_plans_yearly_footer, viewModel.firstLine.value, it)
            }
        })
        setupBillingClient()
        // Set last so the pager starts on the same page the colors were chosen for by selectPage
        // above.
        view_pager.currentItem = getInitialTabIndex()
    }

    private fun getInitialTabIndex(): Int {
        // Index 1 is the premium tab only when the basic tab was added first; otherwise premium
        // sits at 0.
        return if (viewModel.isEnabled && pageTabs.size >= 2) {
            1
        } else {
            0
        }
    }

    /**
     * If billing is already ready, prices are filled at once; otherwise updatePrices is expected
     * to be called back through PremiumView.
     */
    private fun setupBillingClient() {
        activity?.let {
            val billingManager = BillingManager(it)
            billingManager.setView(this@TermiusTrialExpiredFragment)
            if (billingManager.isReady()) {
                updatePrices()
            }
            billingClient = billingManager
        }
    }

    /**
     * Tab order is fixed: optional basic, then premium, then team; getInitialTabIndex and the back
     * navigation depend on this order.
     */
    private fun setupPlanTabs() {
        if (viewModel.isEnabled) {
            pageTabs.add(
                    NavigationItem(
                            getString(R.string.choose_plan_basic_tab_title),
                            R.drawable.ic_basic_plan,
                            R.color.primary_b45,
                            R.color.primary_light_b88,
                            R.color.primary_light_b73,
                            R.color.primary_light_b66,
                            R.color.primary_light_b93,
                            R.color.primary_light_b88,
                            R.color.primary_light_b73,
                            true,
                            BasicPriceFragment::class.java
                    ) {
                        updateBasicSlideAsCurrent()
                    }
            )
        }

        pageTabs.add(
                NavigationItem(
                        getString(R.string.choose_plan_premium_tab_title),
                        R.drawable.ic_premium_plan,
                        R.color.green_alpha_100,
                        R.color.primary_b20,
                        R.color.primary_b24,
                        R.color.primary_b45,
                        R.color.primary_b16,
                        R.color.primary_b20,
                        R.color.primary_b20,
                        false,
                        PremiumPriceFragment::class.java
                ) {
                    updatePremiumSlideAsCurrent()
                }
        )
        pageTabs.add(
                NavigationItem(
                        getString(R.string.choose_plan_team_tab_title),
                        R.drawable.ic_team_plan,
                        R.color.blue_alpha_100,
                        R.color.primary_light_b98,
                        R.color.primary_light_b88,
                        R.color.primary_b16,
                        R.color.white_alpha_100,
                        R.color.white_alpha_100,
                        R.color.primary_light_b88,
                        true,
                        TeamPriceFragment::class.java
                ) {
                    updateTeamSlideAsCurrent()
                }
        )
    }

    private fun selectPage(page: Int) {
        // Scroll callbacks fire many times per frame, so repeats of the current page are ignored
        // to avoid restarting animations; the upper bound guards the rounded index from the scroll
        // listener.
        if (selectedPage != page && page < pageTabs.size) {
            selectedPage = page
            context?.let { context ->
                bottom_semitransparent_gradient.visibility = View.GONE
                val navItem = pageTabs[page]
                val headerColor = ContextCompat.getColor(context, navItem.headerResId)
                val tabShadowColor = ContextCompat.getColor(context, navItem.tabShadowResId)
                val titleColor = ContextCompat.getColor(context, navItem.titleResId)
                val pagerColor = ContextCompat.getColor(context, navItem.pagerBgResId)
                val sheetColor = ContextCompat.getColor(context, navItem.sheetColorResId)
                val sheetShadowColor = ContextCompat.getColor(context, navItem.sheetShadowResId)

                // The first selection applies colors at once, because the stored fields still hold
                // the white defaults and animating from white would flash.
                if (firstSelection) {
                    setHeaderColor(headerColor)
                    setLightStatusBar(navItem.isEnabled)
                    setTabShadowColor(tabShadowColor)
                    setTitleColor(titleColor)
                    setPagerColor(pagerColor)
                    setBottomSheetColor(sheetColor)
                    setBottomSheetShadowColor(sheetShadowColor)
                    pageTabs[page].action()
                    firstSelection = false
                } else {
                    // Animations start from the colors stored by the previous selection and end at
                    // the new page's colors, which are stored below once the animators are built.
                    val headerBackgroundColorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), this.headerColor, headerColor)
                    val tabShadowAnim = ValueAnimator.ofObject(ArgbEvaluator(), this.tabShadowColor, tabShadowColor)
                    val titleAnim = ValueAnimator.ofObject(ArgbEvaluator(), this.titleColor, titleColor)
                    val pagerBgAnim = ValueAnimator.ofObject(ArgbEvaluator(), this.pagerColor, pagerColor)
                    val sheetBgAnim = ValueAnimator.ofObject(ArgbEvaluator(), this.sheetColor, sheetColor)
                    val sheetShadowAnim = ValueAnimator.ofObject(ArgbEvaluator(), this.sheetShadowColor, sheetShadowColor)
                    headerBackgroundColorAnimator.addUpdateListener {
                        setHeaderColor(it.animatedValue as Int)
                    }
                    val statusBarLightMode = pageTabs[page].isEnabled
                    headerBackgroundColorAnimator.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) = Unit

                        // The light status bar flag is a switch, not a color, so it is applied
                        // only when the header color animation ends rather than on every frame.
                        override fun onAnimationEnd(animation: Animator?) {
                            setLightStatusBar(statusBarLightMode)
                        }

                        override fun onAnimationCancel(animation: Animator?) = Unit

                        override fun onAnimationStart(animation: Animator?) = Unit

                    })
                    tabShadowAnim.addUpdateListener {
                        setTabShadowColor(it.animatedValue as Int)
                    }
                    titleAnim.addUpdateListener {
                        setTitleColor(it.animatedValue as Int)
                    }
                    pagerBgAnim.addUpdateListener {
                        setPagerColor(it.animatedValue as Int)
                    }
                    sheetBgAnim.addUpdateListener {
                        setBottomSheetColor(it.animatedValue as Int)
                    }
                    sheetShadowAnim.addUpdateListener {
                        setBottomSheetShadowColor(it.animatedValue as Int)
                    }
                    val animatorSet = AnimatorSet()
                    animatorSet.duration = 300L
                    animatorSet.playTogether(
                            headerBackgroundColorAnimator,
                            titleAnim,
                            pagerBgAnim,
                            tabShadowAnim,
                            sheetBgAnim,
                            sheetShadowAnim
                    )
                    animatorSet.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) = Unit

                        override fun onAnimationEnd(animation: Animator?) {
                            // The page action runs after all color animators finish, posted on the
                            // main scope, so visibility changes in the bottom sheet do not fight
                            // the running transition.
                            scope.launch {
                                pageTabs[page].action()
                            }
                        }

                        override fun onAnimationCancel(animation: Animator?) = Unit

                        override fun onAnimationStart(animation: Animator?) = Unit

                    })
                    animatorSet.start()
                }
                // Stored after either branch so the next selection animates from the colors shown
                // now.
                this.headerColor = headerColor
                this.tabShadowColor = tabShadowColor
                this.titleColor = titleColor
                this.pagerColor = pagerColor
                this.sheetColor = sheetColor
                this.sheetShadowColor = sheetShadowColor
            }
        }
    }

    private fun setHeaderColor(color: Int) {
        tab_strip.setBackgroundColor(color)
        header_background_view.setBackgroundColor(color)
        setStatusBarColor(color)
    }

    private fun setTabShadowColor(color: Int) {
        tab_strip.setShadowColor(color)
    }

    private fun setTitleColor(color: Int) {
        header_title.setTextColor(color)
    }

    private fun setPagerColor(color: Int) {
        view_pager.setBackgroundColor(color)
    }

    private fun setBottomSheetColor(color: Int) {
        bottom_sheet_container.setBackgroundColor(color)
    }

    private fun setBottomSheetShadowColor(color: Int) {
        bottom_sheet_container_shadow.setBackgroundColor(color)
    }

    private fun setStatusBarColor(color: Int) {
        activity?.window?.apply {
            statusBarColor = color
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

    /**
     * Light status bar icons need API 23; the flag is cleared with xor only when it is set, since
     * xor on an unset bit would turn it on.
     */
    private fun setLightStatusBar(lightStatusBar: Boolean) {
        activity?.window?.run {
            var flags2 = decorView.systemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.systemUiVisibility = if (lightStatusBar) {
                    flags2 or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else if (flags2 and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0) {
                    flags2 xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    flags2
                }
            }
        }
    }

    private fun bindMonthlyButton(subPrice: String?) {
        val monthlyPrice = subPrice ?: getString(R.string.premium_price_plan_monthly_button_text_price)
        val textPerMonth = getString(R.string.premium_price_plan_button_per_month)
        bindButton(
                monthly_subscription,
                monthlyPrice,
                textPerMonth
        )
        monthly_subscription.setOnClickListener {
            billingClient?.run {
                // Purchase only starts when billing is ready, no subscription is owned and the
                // monthly product has a price; an owned subscription leads to the restore path
                // instead.
                if (isReady() && token.isNullOrEmpty() &&
                        !getPriceString("monthly").isNullOrEmpty()
                ) {
                    viewModel.handleMessage("monthly")
                    launchPurchase("monthly")
                } else if (!TextUtils.isEmpty(token)) {
                    SnackbarUtils.makeThemedSnackbar(
                            activity,
                            bottom_sheet_container,
                            R.string.subscription_purchased_already,
                            Snackbar.LENGTH_LONG
                    ).show()
                    restoreRequired = true
                    showRestoreSubscription()
                }
            }
        }
    }

    override fun updatePrices() {
        billingClient?.let { billingClient ->

            if (!TextUtils.isEmpty(billingClient.getPriceString("yearly"))) {
                val monthPrice = billingClient.getPriceInfo("monthly")
                val yearPrice = billingClient.getPriceInfo("yearly")

                val yearlyPrice = yearPrice.price
                // Yearly price is shown per month and monthly price per year; for a yearly 99.00
                // and monthly 9.99 this gives 8.25 and 119.88.
                val yearByMonth = yearlyPrice / 12.0
                val monthlyPrice2 = monthPrice.price
                val monthOnYear = monthlyPrice2 * 12.0

                val curr = Currency.getInstance(yearPrice.currencyCode)
                // The symbol follows the user's format locale where API 24 allows it, while the
                // digits always use English formatting.
                val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Locale.getDefault(Locale.Category.FORMAT)
                } else {
                    Locale.ENGLISH
                }

                val currencySymbol = curr.getSymbol(locale)

                val numFormat = NumberFormat.getCurrencyInstance(Locale.ENGLISH).also {
                    it.currency = curr
                }

                // The symbol is shown separately, so the formatted amounts carry none
                with((numFormat as DecimalFormat).decimalFormatSymbols) {
                    currencySymbol = ""
                    numFormat.decimalFormatSymbols = this
                }

                Logger.debug(curr.symbol)
                viewModel.run {
                    firstLine.value = currencySymbol
                    priceMajor.value = numFormat.format(yearByMonth).trim()
                    priceMinor.value = numFormat.format(yearPrice.price).trim()
                    secondLine.value = numFormat.format(monthlyPrice2).trim()
                    priceAmount.value = numFormat.format(monthOnYear).trim()
                    events.value = billingClient
                }
            }
        }
    }

    private fun bindYearlyButton(subPrice: String?) {
        val textPerMonth = getString(R.string.premium_price_plan_button_per_month)
        val yearlyPrice = subPrice ?: getString(R.string.premium_price_plan_yearly_button_text_price)
        bindButton(
                yearly_subscription,
                yearlyPrice,
                textPerMonth
        )
        yearly_subscription.setOnClickListener {
            billingClient?.run {
                // Same gating as the monthly button, for the yearly product.
                if (isReady() && token.isNullOrEmpty() &&
                        !getPriceString("yearly").isNullOrEmpty()
                ) {
                    viewModel.handleMessage("yearly")
                    launchPurchase("yearly")
                } else if (!TextUtils.isEmpty(token)) {
                    SnackbarUtils.makeThemedSnackbar(
                            activity,
                            bottom_sheet_container,
                            R.string.subscription_purchased_already,
                            Snackbar.LENGTH_LONG
                    ).show()
                    restoreRequired = true
                    showRestoreSubscription()
                }
            }
        }
    }


    /**
     * First line is the price at 18dp and the rest at 12dp; the small span starts at the newline
     * so both lines are covered.
     */
    private fun bindButton(button: MaterialButton, firstItem: String, secondItem: String) {
        val text = SpannableStringBuilder()
        text
                .append(firstItem)
                .append("\n")
        val sizeBigMoney = AbsoluteSizeSpan(18, true)
        text.setSpan(sizeBigMoney, 0, firstItem.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        text.append(secondItem)
        val sizeSmall = AbsoluteSizeSpan(12, true)
        text.setSpan(sizeSmall, firstItem.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        button.setText(text, TextView.BufferType.SPANNABLE)
    }

    private object FadePageTransformer : ViewPager.PageTransformer {
        private const val FADE_LENGTH = 0.3f

        /**
         * Pages fade with distance from center up to 0.3, then hold; the lowest alpha is 1 - 0.3 /
         * 0.42, about 0.29.
         */
        override fun transformPage(view: View, position: Float) {
            val absPosition = Math.abs(position)

            view.alpha = 1 - if (absPosition > FADE_LENGTH) {
                FADE_LENGTH / 0.42f
            } else {
                absPosition / 0.42f
            }
        }

    }

    override fun dismissTrialPromo() {
        val sharedPreferences = TermiusStorage
                .getInstance()
                .preferences
        sharedPreferences
                .edit()
                .putBoolean("IS_TRIAL_PROMO_SHOWED", true)
                .apply()
        activity?.finish()
    }

    class TabPagerAdapter(fragmentManager: FragmentManager, private val pageTabs: ArrayList<NavigationItem>)
        : FragmentPagerAdapter(fragmentManager) {

        /**
         * A new fragment is built by reflection from the tab's class, so each target class needs a
         * no-argument constructor.
         */
        override fun getItem(position: Int): Fragment =
                pageTabs[position].targetClass.newInstance() as Fragment

        override fun getCount(): Int =
                pageTabs.size

        override fun getPageTitle(position: Int): CharSequence =
                pageTabs[position].name
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun updateBasicSlideAsCurrent() {
        basic_plan_group.visibility = View.VISIBLE
        if (premium_plan_group.visibility == View.VISIBLE) {
            premium_plan_group.visibility = View.GONE
        }
        if (team_plan_group.visibility == View.VISIBLE) {
            team_plan_group.visibility = View.GONE
        }
        restore_subscription_button.visibility = View.GONE
        back_button.visibility = View.GONE
        basic_plan_button.setOnClickListener { dismissTrialPromo() }
    }

    private fun updatePremiumSlideAsCurrent() {
        // Once an owned subscription is detected, the premium slide shows only the restore button
        // instead of the purchase options.
        if (restoreRequired) {
            premium_plan_group.visibility = View.GONE
            restore_subscription_button.visibility = View.VISIBLE
        } else {
            premium_plan_group.visibility = View.VISIBLE
            if (basic_plan_group.visibility == View.VISIBLE) {
                basic_plan_group.visibility = View.GONE
            }
            if (team_plan_group.visibility == View.VISIBLE) {
                team_plan_group.visibility = View.GONE
            }
            restore_subscription_button.visibility = View.GONE
        }
        // With the basic tab present, back steps to it; without it the premium page is first, so
        // the icon becomes a close.
        back_button.setImageResource(if (viewModel.isEnabled) R.drawable.ic_action_back else R.drawable.ic_close_black_24dp)
        back_button.run {
            supportImageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green_alpha_100))
        }
        back_button.visibility = View.VISIBLE
        setupBackButton()
        bottom_semitransparent_gradient.visibility = View.VISIBLE
    }

    private fun showRestoreSubscription() {
        premium_plan_group.visibility = View.GONE
        restore_subscription_button.visibility = View.VISIBLE
        restore_subscription_button.setOnClickListener {
            billingClient?.let { billingManager ->
                val currentToken = billingManager.token
                val sku = billingManager.selectedSku
                val currentPeriod = mapSkuToPeriod(sku)
                // With no token or product the restore cannot proceed, so a snackbar is shown and
                // nothing is sent to billing.
                if (TextUtils.isEmpty(currentToken) || TextUtils.isEmpty(sku)) {
                    view?.let { view ->
                        SnackbarUtils.makeThemedSnackbar(
                                activity,
                                view,
                                R.string.no_subscription_found_snackbar,
                                Snackbar.LENGTH_SHORT
                        ).show()
                    }
                    return@let
                }

                // An unknown product maps to the default value, which triggers a plain restore; a
                // known one re-runs purchase for its period.
                if (currentPeriod == defaultSku) {
                    billingManager.restore()
                } else {
                    billingManager.launchPurchase(currentPeriod)
                }
            }
        }
    }

    private fun updateTeamSlideAsCurrent() {
        team_plan_group.visibility = View.VISIBLE
        if (basic_plan_group.visibility == View.VISIBLE) {
            basic_plan_group.visibility = View.GONE
        }
        if (premium_plan_group.visibility == View.VISIBLE) {
            premium_plan_group.visibility = View.GONE
        }
        restore_subscription_button.visibility = View.GONE
        back_button.setImageResource(R.drawable.ic_action_back)
        back_button.run {
            supportImageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue_alpha_100))
        }
        back_button.visibility = View.VISIBLE
        setupBackButton()
        bottom_semitransparent_gradient.visibility = View.GONE
        team_plan_button.setOnClickListener {
            AnalyticsTracker.getInstance()
                    .trackTeamPlanClicked()
            // The result code identifies this request in the activity's onActivityResult.
            activity?.startActivityForResult(Intent(activity, TeamCreationActivity::class.java),
                    6273
            )
        }
    }

    private fun setupBackButton() {
        back_button.setOnClickListener {
            // A null selectedItem is set to 0, so the observer in onViewCreated always receives a
            // value.
            val indexSelectedItem = viewModel.selectedItem.value
            if (indexSelectedItem != null) {
                viewModel.selectedItem.value = indexSelectedItem + 1
            } else {
                viewModel.selectedItem.value = 0
            }
        }
    }

    /**
     * Only these two product ids map to periods; anything else falls back to defaultSku.
     */
    private fun mapSkuToPeriod(sku: String): String {
        return when (sku) {
            "annual_v5_99.00" ->
                "yearly"
            "monthly_v5_9.99" ->
                "monthly"
            else -> defaultSku
        }
    }

    companion object {
        private const val OLD = "old"
    }

}
