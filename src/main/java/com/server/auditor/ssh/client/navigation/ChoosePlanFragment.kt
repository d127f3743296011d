/*
 * Shows a paged plan picker: swiping between pages fades each page, animates the header, tab
 * strip, pager and bottom sheet to that page's colors, and then swaps which purchase controls are
 * visible. setupPageTabs builds the tabs once, and the tab strip, PlanPagerAdapter and selectPage
 * all read that one list, so its order defines page indices. Prices flow from BillingManager
 * through updatePrices into the shared NavigationViewModel's LiveData, whose observers rebuild the
 * monthly and yearly buttons and footers. Back navigation goes through the view model's
 * selectedItem, and several exit paths set IS_TRIAL_PROMO_SHOWED before finishing the activity.
 */
package com.server.auditor.ssh.client.navigation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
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
import com.google.android.material.snackbar.Snackbar
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.billing.BillingManager
import com.server.auditor.ssh.client.billing.PremiumView
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent
import com.server.auditor.ssh.client.utils.SnackbarUtils
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Currency
import java.util.Locale
import kotlinx.android.synthetic.main.choose_plan_fragment_layout.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe

/**
 * Acts as the PremiumView handed to BillingManager, which lets the manager call updatePrices and
 * onPurchaseCancelled on it; it also receives subscription-restored events.
 */
class ChoosePlanFragment : Fragment(), PremiumView,
    BillingManager.SubscriptionListener {

    /**
     * Set in onCreateView only when an activity is attached; onViewCreated and the tab setup read
     * it unguarded.
     */
    private lateinit var viewModel: NavigationViewModel

    /**
     * Stays null until onViewCreated runs initBillingClient, so every use goes through a safe
     * call.
     */
    private var billingClient: BillingManager? = null
    /**
     * Set the first time the last page is selected, so the page-selected analytics event fires at
     * most once per fragment instance.
     */
    private var subscribed = false
    /**
     * Once a purchase button finds an existing token, this flag makes the premium slide show the
     * restore button instead of the plan group.
     */
    private var restoreVisible = false
    /**
     * Order matters: index 0 is basic only when the view model is enabled, otherwise premium; team
     * is always last.
     */
    private val pageTabs = ArrayList<NavigationItem>()
    /**
     * Starts at -1 so the first selectPage call never matches it and returns early.
     */
    private var currentPage = -1
    /**
     * Colors applied by the last selectPage call; the next page change animates from them. The -1
     * values are never animated from, because the first selection sets colors directly.
     */
    private var headerColor = -1
    private var shadowColor = -1
    private var titleTextColor = -1
    private var pagerColor = -1
    private var bottomSheetColor = -1
    private var bottomSheetShadowColor = -1
    /**
     * The first selection applies colors and runs the page action at once; later selections
     * animate first.
     */
    private var firstSelection = true
    /**
     * Compared with planForSku's result; an unrecognised SKU maps back to this value, which sends
     * the restore button down the restore branch.
     */
    private var planType = "old"

    /**
     * A SupervisorJob, so one failed child coroutine does not cancel the others; onDestroyView
     * cancels only the children, which leaves the scope usable if the view is recreated.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Holds the most recent color AnimatorSet so onDestroyView can cancel it before the views go
     * away.
     */
    private var colorAnimation: AnimatorSet? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view model must exist before onViewCreated, which reads isEnabled and observes its
        // LiveData.
        super.onCreateView(inflater, container, savedInstanceState)

        activity?.let {
            // Share viewModel scope between multiple fragments
            viewModel = ViewModelProviders.of(it).get(NavigationViewModel::class.java)
        }

        return inflater.inflate(
            R.layout.choose_plan_fragment_layout,
            container,
            false
        )
    }

    override fun onStart() {
        super.onStart()
        // Billing listener registration is paired with onStop. billingClient is already set here,
        // because onViewCreated runs before onStart.
        billingClient?.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        billingClient?.removeListener(this)
    }

    /**
     * Any restored subscription ends the flow: the promo is marked as shown and the host activity
     * closes.
     */
    @Subscribe
    override fun onSubscriptionUpdated(event: SubscriptionRestoredEvent) {
        TermiusStorage.getInstance().preferences.edit()
            .putBoolean("IS_TRIAL_PROMO_SHOWED", true).apply()
        activity?.finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the adapter, the tab strip and currentPageIndex, because they all read
        // pageTabs.
        setupPageTabs()

        fragmentManager?.let {
            val adapter = PlanPagerAdapter(it, pageTabs)

            tab_strip.setTabModelList(pageTabs)
            // Premium is selected first, so with basic present it sits at index 1.
            tab_strip.setCurrentIdx(currentPageIndex())

            view_pager.adapter = adapter
            // On tablets several pages share the width, so positions are divided by 1/tabCount to
            // keep the fade range at one full page. For example, with 3 tabs and position 0.2,
            // position/scale is 0.6 and alpha is 0.4.
            val scale =
                if (resources.getBoolean(R.bool.isTablet)) 1f / pageTabs.size.toFloat() else 1f
            // Fades pages out as they move away from the center
            view_pager.setPageTransformer(false, object : ViewPager.PageTransformer {
                override fun transformPage(view: View, position: Float) {
                    val pageWidth = view.width
                    // Pages one full scaled step or more from the center are hidden entirely.
                    if (position / scale <= -1f || position / scale >= 1f) {
                        view.alpha = 0f
                        view.visibility = View.INVISIBLE
                    } else if (position / scale == 0f) {
                        view.alpha = 1f
                        view.visibility = View.VISIBLE
                    } else {
                        view.visibility = View.VISIBLE
                        view.alpha = 1f - Math.abs(position / scale)
                    }
                    // Cancels the pager's own horizontal offset, so pages stay in place and
                    // cross-fade instead of sliding.
                    view.translationX = -position * pageWidth.toFloat()
                }
            })

            view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Rounds the drag position to the nearest page, so colors switch once the drag
                    // passes halfway. For example, position 0 with offset 0.6 gives 1.1, which
                    // truncates to page 1.
                    selectPage((position + positionOffset + 0.5f).toInt())
                }

                override fun onPageSelected(position: Int) {
                    // The flag makes this branch run only the first time the last page is reached.
                    if (position == adapter.getCount() - 1 && !subscribed) {
                        subscribed = true
                        timber.log.Timber.d(
                            "--- onPageSelected: %s count: %s",
                            position,
                            view_pager.adapter!!.count
                        )
                        AnalyticsTracker.getInstance().trackPageSelected()
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })
        }

        // Appearing groups animate the layout shift over 200ms, while disappearing ones are
        // removed without a transition.
        bottom_sheet_container.layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING)
        bottom_sheet_container.layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING)
        bottom_sheet_container.layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING)
        bottom_sheet_container.layoutTransition.setDuration(200)

        // The first call takes the firstSelection path, which applies colors and the page action
        // without animation.
        selectPage(currentPageIndex())

        // LiveData replays its current value to a new observer. The stored value lets the observer
        // drop that replay once, so a selection left over from earlier does not move the pager on
        // creation.
        val staleSelection = viewModel.selectedItem.value
        viewModel.selectedItem.observe(this, object : Observer<Int> {
            private var skipStale = staleSelection != null
            override fun onChanged(value: Int?) {
                if (skipStale) {
                    skipStale = false
                    if (value == staleSelection) return
                }
                value?.let {
                    // Each back event moves one page to the left. From page 0 it jumps to page 1
                    // when enabled; otherwise it marks the promo as shown and closes the activity.
                    if (currentPage > 0) {
                        view_pager.setCurrentItem(currentPage - 1)
                    } else if (viewModel.isEnabled) {
                        view_pager.setCurrentItem(1)
                    } else {
                        TermiusStorage.getInstance()
                            .preferences
                            .edit()
                            .putBoolean(
                                "IS_TRIAL_PROMO_SHOWED",
                                true
                            )
                            .apply()
                        activity?.finish()
                    }
                }
            }
        })

        // When the view model is disabled only premium and team tabs exist, and the header shows
        // the alternative title.
        if (!viewModel.isEnabled) {
            header_title.text = getString(R.string.choose_plans_alt_title)
        } else {
            scope.launch {
                // Reads the preference off the main thread; the title is updated back on the main
                // dispatcher and only for one specific stored user type.
                val userPlan = withContext(Dispatchers.Default) {
                    TermiusStorage.getInstance()
                        .preferences
                        .getString("key_account_user_type", "")
                }
                if (userPlan == "GitHub student expired") {
                    header_title.text =
                        getString(R.string.github_student_expired_choose_plan_to_continue_title)
                }
            }
        }

        // updatePrices sets firstLine before these values, so each observer prefixes the currency
        // symbol to its number. secondLine holds the monthly price.
        viewModel.secondLine.observe(this, object : Observer<String> {
            override fun onChanged(value: String?) {
                value ?: return
                setMonthlyPrice(viewModel.firstLine.value + value)
            }
        })

        // priceMajor holds the yearly price divided by 12, shown on the yearly button.
        viewModel.priceMajor.observe(this, object : Observer<String> {
            override fun onChanged(value: String?) {
                value ?: return
                setYearlyPrice(viewModel.firstLine.value + value)
            }
        })

        // priceMinor holds the full yearly price, shown in the yearly footer.
        viewModel.priceMinor.observe(this, object : Observer<String> {
            override fun onChanged(value: String?) {
                value?: return
                bill_yearly_footer.text = getString(R.string.choose_plans_yearly_footer, viewModel.firstLine.value, value)
            }
        })

        // priceAmount holds twelve times the monthly price, shown in the monthly footer.
        viewModel.priceAmount.observe(this, object : Observer<String> {
            override fun onChanged(value: String?) {
                value?: return
                bill_monthly_footer.text = getString(R.string.choose_plans_yearly_footer, viewModel.firstLine.value, value)
            }
        })

        initBillingClient()

        // Moves the pager to the initial page; selectPage already applied that page's colors and
        // action above.
        view_pager.setCurrentItem(currentPageIndex())

    }

    /**
     * Each NavigationItem bundles a title, an icon, several color resources, a boolean, the page
     * fragment class and the action run when the page becomes current. selectPage reads the colors
     * and flag by field name.
     */
    private fun setupPageTabs() {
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
                    BasicPriceNewDesignFragment::class.java,
                    ::updateBasicSlideAsCurrent
                )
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
                PremiumPriceNewDesignFragment::class.java,
                ::updatePremiumSlideAsCurrent
            )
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
                TeamPriceFragment::class.java,
                ::updateTeamSlideAsCurrent
            )
        )
    }

    /**
     * Replaces the premium purchase controls with the restore button and sets its click behavior.
     */
    private fun showRestoreSubscription() {
        premium_plan_group.visibility = View.INVISIBLE
        premium_plan_group.requestLayout()
        restore_subscription_button.visibility = View.VISIBLE
        restore_subscription_button.setOnClickListener {
            billingClient?.let { client ->
                val activeSku = client.token
                val sku = client.selectedSku
                // For example, a selected SKU of monthly_v5_9.99 maps to monthly, which differs
                // from planType and launches a monthly purchase; an unknown SKU maps to planType
                // and calls restore.
                val newPlan = planForSku(sku)
                when {
                    TextUtils.isEmpty(activeSku) || TextUtils.isEmpty(sku) -> {
                        view?.let {
                            SnackbarUtils.makeThemedSnackbar(
                                activity,
                                it,
                                R.string.no_subscription_found_snackbar,
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }

                    newPlan == planType -> {
                        client.restore()
                    }

                    else -> {
                        client.launchPurchase(newPlan)
                    }
                }
            }
        }
    }

    /**
     * Each click sets selectedItem to one more than its current value, or to 0 when it has none,
     * so the observer registered in onViewCreated receives a value that differs from any stale
     * one.
     */
    private fun setupBackButton() {
        back_button.setOnClickListener {
            viewModel.selectedItem.value?.plus(1)?.let {
                viewModel.selectedItem.setValue(it)
            } ?: viewModel.selectedItem.setValue(0)
        }
    }

    /**
     * Action for the basic page: shows its group, hides the other two groups and the back and
     * restore buttons, and makes the basic button finish the flow.
     */
    private fun updateBasicSlideAsCurrent() {
        basic_plan_group.visibility = View.VISIBLE
        // Hide premium group
        if (premium_plan_group.visibility == View.VISIBLE) {
            premium_plan_group.visibility = View.INVISIBLE
            premium_plan_group.requestLayout()
        }
        if (team_plan_group.visibility == View.VISIBLE) {
            team_plan_group.visibility = View.INVISIBLE
            team_plan_group.requestLayout()
        }
        restore_subscription_button.visibility = View.INVISIBLE
        back_button.visibility = View.INVISIBLE
        basic_plan_button.setOnClickListener {
            TermiusStorage.getInstance().preferences.edit()
                .putBoolean("IS_TRIAL_PROMO_SHOWED", true).apply()
            activity?.finish()
        }
    }

    /**
     * Action for the premium page. When restoreVisible is set, the restore button replaces the
     * plan group. The back icon is an arrow when the basic page exists to its left, and a close
     * icon otherwise.
     */
    private fun updatePremiumSlideAsCurrent() {
        if (restoreVisible) {
            premium_plan_group.visibility = View.INVISIBLE
            restore_subscription_button.visibility = View.VISIBLE
        } else {
            premium_plan_group.visibility = View.VISIBLE
            // Hide basic group
            if (basic_plan_group.visibility == View.VISIBLE) {
                basic_plan_group.visibility = View.INVISIBLE
                basic_plan_group.requestLayout()
            }

            if (team_plan_group.visibility == View.VISIBLE) {
                team_plan_group.visibility = View.INVISIBLE
                team_plan_group.requestLayout()
            }

            restore_subscription_button.visibility = View.INVISIBLE
        }
        back_button.setImageResource(
            if (viewModel.isEnabled)
                R.drawable.ic_action_back
            else
                R.drawable.ic_close_black_24dp
        )
        back_button.setSupportImageTintList(ColorStateList.valueOf(ContextCompat.getColor(back_button.context, R.color.green_alpha_100)))
        back_button.visibility = View.VISIBLE
        setupBackButton()
    }

    /**
     * Action for the team page: shows its group and a blue-tinted back button, and wires the team
     * button to analytics, the promo flag and the team creation screen.
     */
    private fun updateTeamSlideAsCurrent() {
        team_plan_group.visibility = View.VISIBLE
        restore_subscription_button.visibility = View.INVISIBLE

        if (basic_plan_group.visibility == View.VISIBLE) {
            basic_plan_group.visibility = View.INVISIBLE
            basic_plan_group.requestLayout()
        }

        // Hide premium group
        if (premium_plan_group.visibility == View.VISIBLE) {
            premium_plan_group.visibility = View.INVISIBLE
            premium_plan_group.requestLayout()
        }

        back_button.setImageResource(
            R.drawable.ic_action_back
        )
        back_button.setSupportImageTintList(ColorStateList.valueOf(ContextCompat.getColor(back_button.context, R.color.blue_alpha_100)))
        back_button.visibility = View.VISIBLE
        setupBackButton()

        team_plan_button.setOnClickListener {

            AnalyticsTracker.getInstance().trackTeamPlanClicked()

            TermiusStorage.getInstance().preferences.edit()
                .putBoolean("IS_TRIAL_PROMO_SHOWED", true).apply()

            // Started from the activity, so the result with this request code goes to the activity
            // and not to this fragment.
            activity
                ?.startActivityForResult(
                    Intent(activity, TeamCreationActivity::class.java),
                    6273
                )
        }
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the window to draw the status bar color that
     * was set.
     */
    private fun setStatusBarColor(color: Int) {
        activity?.let {
            val window = it.window
            window.statusBarColor = color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

    /**
     * Dark status bar icons on a light header: the flag is set when useLight is true and cleared
     * with xor only if it is present. Below API 23 nothing changes.
     */
    private fun setLightStatusBar(useLight: Boolean) {

        activity?.let { activity ->
            val window = activity.window
            val decorView = window.decorView
            var flags = decorView.systemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = if (useLight) {
                    flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else if ((flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0) {
                    flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    flags
                }
                window.decorView.systemUiVisibility = flags
            }
        }
    }

    /**
     * Ignores repeat calls for the current page (onPageScrolled fires on every frame) and
     * out-of-range indices.
     */
    private fun selectPage(page: Int) {
        if (currentPage == page || page >= pageTabs.size) {
            return
        }
        currentPage = page
        context?.let {
            // The fields are read by name as color resources: iconRes for the header, order for
            // the tab shadow, group for the title, idRes for the pager, titleRes for the bottom
            // sheet and subtitleRes for its shadow.
            val newHeaderColor = ContextCompat.getColor(it, pageTabs[page].iconRes)
            val newShadowColor = ContextCompat.getColor(it, pageTabs[page].order)
            val newTitleColor = ContextCompat.getColor(it, pageTabs[page].group)
            val newPagerColor = ContextCompat.getColor(it, pageTabs[page].idRes)
            val newBottomSheetColor = ContextCompat.getColor(it, pageTabs[page].titleRes)
            val newBottomSheetShadowColor =
                ContextCompat.getColor(it, pageTabs[page].subtitleRes)
            if (firstSelection) {
                setTabStripBackground(newHeaderColor)
                // The page's isEnabled flag selects light status bar mode.
                setLightStatusBar(pageTabs[page].isEnabled)
                setTabStripShadow(newShadowColor)
                setHeaderTitleColor(newTitleColor)
                setPagerBackground(newPagerColor)
                setBottomSheetBackground(newBottomSheetColor)
                setBottomSheetShadowBackground(newBottomSheetShadowColor)
                // Runs the page action right away, so the first page's controls appear without
                // waiting for an animation.
                pageTabs[page].action()
                firstSelection = false
            } else {
                val headerBackgroundColorAnimator =
                    ValueAnimator.ofObject(
                        ArgbEvaluator(),
                        headerColor,
                        newHeaderColor
                    )
                val tabStripShadowAnimator =
                    ValueAnimator.ofObject(
                        ArgbEvaluator(),
                        shadowColor,
                        newShadowColor
                    )
                val headerTitleAnimation =
                    ValueAnimator.ofObject(
                        ArgbEvaluator(),
                        titleTextColor,
                        newTitleColor
                    )
                val pagerAnimation =
                    ValueAnimator.ofObject(
                        ArgbEvaluator(),
                        pagerColor,
                        newPagerColor
                    )
                val bottomSheetAnimation =
                    ValueAnimator.ofObject(
                        ArgbEvaluator(),
                        bottomSheetColor,
                        newBottomSheetColor
                    )
                val bottomSheetShadowAnimation =
                    ValueAnimator.ofObject(
                        ArgbEvaluator(),
                        bottomSheetShadowColor,
                        newBottomSheetShadowColor
                    )

                headerBackgroundColorAnimator.addUpdateListener {
                    setTabStripBackground(it.animatedValue as Int)
                }

                // Captured now so the status bar mode applied at the animation's end matches this
                // page, even if pages change in between.
                val isLightStatusBar = pageTabs[page].isEnabled
                headerBackgroundColorAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animator: Animator) {
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        setLightStatusBar(isLightStatusBar)
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationStart(animator: Animator) {
                    }
                })

                tabStripShadowAnimator.addUpdateListener {
                    setTabStripShadow(it.animatedValue as Int)
                }

                headerTitleAnimation.addUpdateListener {
                    setHeaderTitleColor(it.animatedValue as Int)
                }

                pagerAnimation.addUpdateListener {
                    setPagerBackground(it.animatedValue as Int)
                }

                bottomSheetAnimation.addUpdateListener {
                    setBottomSheetBackground(it.animatedValue as Int)
                }

                bottomSheetShadowAnimation.addUpdateListener {
                    setBottomSheetShadowBackground(it.animatedValue as Int)
                }

                // All six color animations run together over 300ms.
                val set = AnimatorSet()
                set.duration = 300L
                set.playTogether(
                    headerBackgroundColorAnimator,
                    headerTitleAnimation,
                    pagerAnimation,
                    tabStripShadowAnimator,
                    bottomSheetAnimation,
                    bottomSheetShadowAnimation
                )
                set.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animator: Animator) {}
                    override fun onAnimationEnd(animator: Animator) {
                        // Posted on the main-thread scope, so onDestroyView's cancelChildren can
                        // drop a pending page action before it touches destroyed views.
                        scope.launch {
                            pageTabs[page].action()
                        }
                    }

                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationStart(animator: Animator) {}
                })
                set.start()
                colorAnimation = set
            }
            // Saved as the starting colors for the next page change's animation.
            headerColor = newHeaderColor
            shadowColor = newShadowColor
            titleTextColor = newTitleColor
            pagerColor = newPagerColor
            bottomSheetColor = newBottomSheetColor
            bottomSheetShadowColor = newBottomSheetShadowColor
        }
    }

    /**
     * Index of the premium page: 1 when the basic page precedes it, else 0.
     */
    private fun currentPageIndex() = if (viewModel.isEnabled && pageTabs.size >= 2) 1 else 0

    private fun initBillingClient() {
        activity?.let {
            val client = BillingManager(it)
            client.setView(this)
            // A client that is already ready can fill in prices at once.
            if (client.isReady()) {
                updatePrices()
            }
            billingClient = client
        }
    }

    /**
     * Builds two-line button text: the price at 18dip, then the per-month line at 12dip. For
     * example, with a 5-character price the first span covers 0 to 5 and the second covers 5 to
     * the end, which includes the newline.
     */
    private fun setMonthlyPrice(priceDescription: String?) {
        var price =
            priceDescription ?: getString(R.string.premium_price_plan_monthly_button_text_price)
        val bottomLine = getString(R.string.premium_price_plan_button_per_month)
        val builder = SpannableStringBuilder()
        builder
            .append(price).append("\n")
            .setSpan(AbsoluteSizeSpan(18, true), 0, price.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        builder.append(bottomLine)
            .setSpan(
                AbsoluteSizeSpan(12, true),
                price.length,
                builder.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )

        monthly_subscription.setText(builder, TextView.BufferType.SPANNABLE)
        monthly_subscription.setOnClickListener {

            // A purchase starts only when billing is ready, no token exists yet and a monthly
            // price is known. An existing token instead shows a snackbar and switches to the
            // restore button; any other state ignores the click.
            billingClient?.let { client ->
                if (client.isReady() &&
                    TextUtils.isEmpty(client.token) &&
                    !TextUtils.isEmpty(client.getPriceString("monthly"))
                ) {
                    viewModel.handleMessage("monthly")
                    client.launchPurchase("monthly")
                } else if (!TextUtils.isEmpty(client.token)) {
                    SnackbarUtils.makeThemedSnackbar(
                        activity,
                        bottom_sheet_container,
                        R.string.subscription_purchased_already,
                        Snackbar.LENGTH_LONG
                    ).show()
                    restoreVisible = true
                    showRestoreSubscription()
                }
            }
        }
    }

    /**
     * Same layout as the monthly button, using the yearly text and the yearly purchase path.
     */
    private fun setYearlyPrice(priceDescription: String?) {
        var price = priceDescription ?: getString(R.string.premium_price_plan_yearly_button_text_price)
        val bottomLine = getString(R.string.premium_price_plan_button_per_month)
        val builder = SpannableStringBuilder()
        builder
            .append(price)
            .append("\n")
            .setSpan(AbsoluteSizeSpan(18, true), 0, price.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        builder.append(bottomLine)
            .setSpan(
                AbsoluteSizeSpan(12, true),
                price.length,
                builder.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )

        yearly_subscription.setText(builder, TextView.BufferType.SPANNABLE)
        yearly_subscription.setOnClickListener {

            // Same checks as the monthly button: a purchase needs billing ready, no token and a
            // known yearly price, while an existing token leads to the restore flow.
            billingClient?.let { client ->
                if (client.isReady() &&
                    TextUtils.isEmpty(client.token) &&
                    !TextUtils.isEmpty(client.getPriceString("yearly"))
                ) {
                    viewModel.handleMessage("yearly")
                    client.launchPurchase("yearly")
                } else if (!TextUtils.isEmpty(client.token)) {
                    SnackbarUtils.makeThemedSnackbar(
                        activity,
                        bottom_sheet_container,
                        R.string.subscription_purchased_already,
                        Snackbar.LENGTH_LONG
                    ).show()
                    restoreVisible = true
                    showRestoreSubscription()
                }
            }
        }
    }

    private fun setTabStripBackground(color: Int) {
        tab_strip.setBackgroundColor(color)
        header_background_view.setBackgroundColor(color)
        setStatusBarColor(color)
    }

    private fun setTabStripShadow(color: Int) {
        tab_strip.setShadowColor(color)
    }

    private fun setHeaderTitleColor(color: Int) {
        header_title.setTextColor(color)
    }

    private fun setPagerBackground(color: Int) {
        view_pager.setBackgroundColor(color)
    }

    private fun setBottomSheetBackground(color: Int) {
        bottom_sheet_container.setBackgroundColor(color)
    }

    private fun setBottomSheetShadowBackground(color: Int) {
        bottom_sheet_container_shadow.setBackgroundColor(color)
    }

    /**
     * Only the two listed SKUs map to a plan name; any other SKU falls back to planType.
     */
    private fun planForSku(sku: String): String {
        return when (sku) {
            "annual_v5_99.00" -> "yearly"
            "monthly_v5_9.99" -> "monthly"
            else -> planType
        }
    }

    /**
     * Cancelling a purchase also ends the flow and marks the promo as shown.
     */
    override fun onPurchaseCancelled() {
        TermiusStorage.getInstance().preferences.edit()
            .putBoolean("IS_TRIAL_PROMO_SHOWED", true).apply()
        activity?.finish()
    }

    /**
     * Runs only once a yearly price string exists. It derives per-month and per-year values and
     * publishes them to the view model, whose observers render them. For example, a yearly price
     * of 120 gives 10 per month, and a monthly price of 10 gives 120 per year.
     */
    override fun updatePrices() {
        billingClient?.let { manager ->
            if (!TextUtils.isEmpty(manager.getPriceString("yearly"))) {
                val monthPrice = manager.getPriceInfo("monthly")
                val yearPrice = manager.getPriceInfo("yearly")
                val yearByMonth = yearPrice.price / 12.0
                val monthOnYear = 12.0 * monthPrice.price
                val currencyCode = yearPrice.currencyCode
                val curr = Currency.getInstance(currencyCode)
                // Only the currency symbol uses the default format locale; the numbers are always
                // formatted with English separators.
                val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Locale.getDefault(Locale.Category.FORMAT)
                } else {
                    Locale.ENGLISH
                }

                val numFormat = NumberFormat.getCurrencyInstance(Locale.ENGLISH) as DecimalFormat
                // Setting the currency also sets the fraction digits to that currency's default.
                numFormat.currency = curr

                val decimalFormatSymbols = numFormat.decimalFormatSymbols
                // The symbol is blanked so the number can be shown separately from firstLine; trim
                // then removes the leftover padding.
                decimalFormatSymbols.currencySymbol = ""
                numFormat.decimalFormatSymbols = decimalFormatSymbols

                timber.log.Timber.d(curr.symbol)

                // firstLine must be set before the other values, because their observers read it
                // when they fire.
                viewModel.firstLine.value = curr.getSymbol(locale)
                viewModel.priceMajor.value = numFormat.format(yearByMonth).trim()
                viewModel.priceMinor.value = numFormat.format(yearPrice.price).trim()
                viewModel.secondLine.value = numFormat.format(monthPrice.price).trim()
                viewModel.priceAmount.value = numFormat.format(monthOnYear).trim()
                viewModel.events.value = manager
            }
        }
    }

    /**
     * Cancels the running color animation and pending coroutines before the views are released, so
     * no listener updates views that no longer exist.
     */
    override fun onDestroyView() {
        colorAnimation?.cancel()
        colorAnimation = null
        job.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Shares pageTabs with the fragment, so page count and order follow the list that
     * setupPageTabs built.
     */
    class PlanPagerAdapter(
        fragmentManager:
        FragmentManager, private val pageTabs: ArrayList<NavigationItem>
    ) : FragmentPagerAdapter(fragmentManager) {

        override fun getCount(): Int = pageTabs.size

        /**
         * Creates the page fragment by reflection, so every targetClass needs a public no-argument
         * constructor.
         */
        override fun getItem(p0: Int): Fragment =
            pageTabs[p0].targetClass.newInstance() as Fragment

        override fun getPageTitle(position: Int): CharSequence? = pageTabs[position].name

    }
}
