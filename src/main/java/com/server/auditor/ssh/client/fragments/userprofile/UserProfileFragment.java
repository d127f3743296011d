/*
 * Drives the account profile screen: sync status and controls, email verification and username
 * change, two-factor prompts, logout, cloud-import entry points, and a subscription panel that
 * differs by account kind. The fragment is the view for a presenter taken from the activity's
 * ViewModel store in onCreate. That presenter is attached to this fragment and the status methods
 * it implements repaint the panel. Sync state is shared through a LiveData held by the storage
 * singleton, seeded from preferences in onCreate and observed to enable or disable the sync and
 * reload controls. onCreateView must bind the view fields before any status method runs, and the
 * fragment listens to the sync service only between onResume and onPause.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.LifecycleOwner;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.app.changepassword.SessionCleaner;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.billing.SubscriptionStateViewModel;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorManager;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.UserProfile2faLayout;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.models.ExpiredState;
import com.server.auditor.ssh.client.models.StudentAccount;
import com.server.auditor.ssh.client.models.TeamMemberAccount;
import com.server.auditor.ssh.client.navigation.TeamSubscriptionExpiredActivity;
import com.server.auditor.ssh.client.navigation.TermiusTrialExpiredActivity;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.settings.UnsyncedLogoutActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.ui.layout.LayoutUtils;
import com.server.auditor.ssh.client.ui.layout.ScrollBgLayoutFragment;
import com.server.auditor.ssh.client.utils.AsyncOnlineCheckerKt;
import com.server.auditor.ssh.client.utils.DateTimeUtils;
import com.server.auditor.ssh.client.utils.EmailFormatValidator;
import com.server.auditor.ssh.client.utils.SnackbarUtils;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogs;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import logging.core.Logger;

/**
 * getCount hands back a string resource id for the title, and sync-service results are passed
 * straight to the presenter, so the fragment holds no sync logic of its own.
 */
public class UserProfileFragment extends ScrollBgLayoutFragment implements CountProvider, SyncCallbackResultReceiver, UserProfileView.UserProfileViewActions {
    /**
     * Kept from onCreateView so showChangeEmailDialog can inflate its layout later; it is null
     * until the view has been created.
     */
    private LayoutInflater mInflater;

    private TextView mSyncTimeView;
    private View mRootView;
    /**
     * Obtained as UserProfilePresenter from the activity-scoped provider, so the same instance
     * outlives fragment view recreation.
     */
    private UserProfileView mPresenter;
    /**
     * Its getDialogState value is the current BillingManager; a null value means no purchase
     * controls are offered and restore does nothing.
     */
    private UserProfileActivity.ProfileViewModel mProfileViewModel;

    private TextView mSyncNowView;
    private TextView mMonthlyPriceView;
    private TextView mYearlyPriceView;
    private LinearLayout mMonthlyButton;
    private LinearLayout mYearlyButton;

    private TextView mAccountLinkView;
    private TextView mRestoreButton;
    private TextView mTodayView;
    private ProgressBar mProgressBar;

    private LinearLayout mSyncLayout;
    private TextView mReloadButton;
    private TextView mPremiumTitle;
    private TextView mTeamRenewalTitleView;
    private TextView mSaveTitle;
    private TextView mTeamManagerInfoView;
    private TextView mTeamManageLink;
    private ConstraintLayout mManagerUserLayout;
    private ConstraintLayout mBuySubscriptionLayout;

    private UserProfile2faLayout m2faLayout;
    /**
     * Chosen in onCreateView from the theme id; setRestoreEnabled and setReloadEnabled use this as
     * the enabled text colour and mTextColorRes as the disabled one.
     */
    private int mBackgroundColorRes;
    private int mTextColorRes;
    private int mThemeMode;

    private TwoFactorManager mTwoFactorDialog;
    private ProgressDialogHelper mProgressDialog;
    /**
     * Read when the fragment is constructed, so the storage singleton must already be set up at
     * that point.
     */
    private AppPreferences mPreferences = TermiusStorage.getInstance().getPreferences();
    /**
     * Latches to true once the team-expired screen reports it was shown; it is never reset, so
     * onTeamManager opens that screen at most once per fragment instance.
     */
    private boolean teamExpiredShown = false;

    /**
     * The click disables both sync and reload before checking state; if a sync is running they
     * stay disabled until the sync-state observer turns them back on. A null state counts as idle
     * here.
     */
    private void initReloadButton(View view) {
        mReloadButton = (TextView) view.findViewById(R.id.reloadButton);

        mReloadButton.setOnClickListener(v -> {
            setReloadEnabled(false);
            setSyncEnabled(false);
            LiveData<Boolean> syncLiveData = TermiusStorage.getInstance().getSyncInProgressState();
            if (syncLiveData.getValue() == null || !syncLiveData.getValue())
                confirmReloadData();
        });

    }

    /**
     * Tapping anywhere on the row goes through onSyncClicked, which applies the in-progress and
     * login checks.
     */
    private void initSyncLayout(View view) {
        mSyncLayout = (LinearLayout) view.findViewById(R.id.syncLinLay);
        mSyncNowView = (TextView) mSyncLayout.findViewById(R.id.sync_now_view);

        mSyncLayout.setOnClickListener(v -> onSyncClicked());
    }

    private void initSyncTime(View view) {
        mSyncTimeView = (TextView) view.findViewById(R.id.syncTimeTextView);
        // Updates arrive only while the fragment is at least started, so every view field that
        // updateSyncTime touches is bound by then.
        TermiusStorage.getInstance().getSyncInProgressState().observe(this, this::updateSyncTime);
    }

    private void initVerifyEmail(View view) {
        View verifyButton = view.findViewById(R.id.verifyEmailLayout);
        TextView verify = (TextView) view.findViewById(R.id.verifyEmail);
        // The row's enabled state follows verification: a verified address leaves nothing to tap.
        if (TermiusStorage.getInstance().isEmailVerified()) {
            verify.setText(R.string.verified);
            verifyButton.setEnabled(false);
        } else {
            verify.setText(R.string.not_verified);
            verifyButton.setEnabled(true);
        }

        verifyButton.setOnClickListener(view1 -> {
            // The row is disabled for 10000 ms after a tap so the confirmation cannot be opened
            // repeatedly; the no-argument Handler posts to the current thread, here the main
            // thread.
            view1.setEnabled(false);
            new Handler().postDelayed(() -> view1.setEnabled(true), 10000);

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle(R.string.email_verification)
                    .setMessage(R.string.send_email_dialog_message)
                    .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                        // The verification request is sent only on the positive answer; the
                        // negative one just closes the dialog.
                        AdapterRegistry.getInstance().getSyncServiceHelper().requestVerifyEmail();
                        dialogInterface.dismiss();
                    }).setNegativeButton(R.string.no, (dialogInterface, i) -> dialogInterface.dismiss());

            AlertDialog dialog = alert.create();
            dialog.show();
        });

        // Starts the username change through the presenter rather than opening a dialog directly.
        view.findViewById(R.id.buttonChangeUsername).setOnClickListener(view1 -> mPresenter.getUserEmailData());
    }

    private void initTwoFaLayout(View view) {
        m2faLayout = view.findViewById(R.id.user_2fa_layout_item);
    }

    /**
     * Disables the button first; with no billing manager it returns and the button stays disabled.
     * With both a token and a product id, the id is mapped by periodForProduct: an unlisted id
     * gives "old" and calls restore(), a listed one relaunches that period's purchase. Example:
     * "annual_v5_99.00" with a token calls launchPurchase("yearly").
     */
    private void restorePurchase() {
        setRestoreEnabled(false);
        BillingManager billingManager = mProfileViewModel.getDialogState().getValue();
        if (billingManager == null)
            return;

        String purchaseToken = billingManager.getToken();
        String productId = billingManager.getSelectedSku();

        String billingPeriod = null;
        // Both values are checked for null first because a Java switch on a null String throws
        // NullPointerException inside periodForProduct.
        if (productId != null && purchaseToken != null)
            billingPeriod = periodForProduct(productId);

        if (!TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(productId) && billingPeriod != null) {
            if (billingPeriod.equals("old"))
                billingManager.restore();
            else
                billingManager.launchPurchase(billingPeriod);
            return;
        }

        // Without a token or product id the user sees a snackbar and the button is re-enabled; if
        // the view is already gone it stays disabled.
        View view = getView();
        if (view != null) {
            SnackbarUtils.makeThemedSnackbar(getActivity(), view,
                    R.string.no_subscription_found_snackbar, 0).show();
            setRestoreEnabled(true);
        }
    }

    /**
     * The username from the stored API key is formatted into the page address; when no installed
     * app can handle the VIEW intent, the address is shown in a dialog instead so it can still be
     * read.
     */
    private void openAccountPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = String.format("https://account.example/?email=%s", TermiusStorage.getInstance().getApiKey().getUsername());
        intent.setData(Uri.parse(url));
        Activity activity = getActivity();
        if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.message_could_not_open_browser)
                    .setMessage(url)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

    }

    /**
     * Prices and the savings line are filled only when a yearly price string is available, but the
     * purchase layout is shown whenever a billing manager exists. Both listeners capture the
     * manager present at call time, so a newer LiveData value is seen only after this method runs
     * again.
     */
    private void updateSubscriptionButtons() {
        BillingManager billingManager = mProfileViewModel.getDialogState().getValue();
        if (billingManager != null) {
            if (!TextUtils.isEmpty(billingManager.getPriceString("yearly"))) {
                String pricePeryearText = billingManager.getPriceString("yearly");
                mYearlyPriceView.setText(pricePeryearText);
                String priceText = billingManager.getPriceString("monthly");
                mMonthlyPriceView.setText(priceText);
                mSaveTitle.setText(billingManager.getSavings(priceText, pricePeryearText));
            }
            mBuySubscriptionLayout.setVisibility(View.VISIBLE);
        } else mBuySubscriptionLayout.setVisibility(View.GONE);

        // Click events
        mMonthlyButton.setOnClickListener(v -> {
            // A purchase starts only when the manager is ready, holds no token and has a monthly
            // price; with a token the user is told it is already bought, and otherwise nothing
            // happens.
            if (billingManager != null && billingManager.isReady())
                if (TextUtils.isEmpty(billingManager.getToken()) && !TextUtils.isEmpty(billingManager.getPriceString("monthly")))
                    billingManager.launchPurchase("monthly");
                else if (!TextUtils.isEmpty(billingManager.getToken()))
                    SnackbarUtils.makeThemedSnackbar(getActivity(), mRootView,
                            R.string.subscription_purchased_already, 0).show();
        });
        // Same rule for the yearly plan, with all purchase conditions in one test and the token
        // check as the fallback branch.
        mYearlyButton.setOnClickListener(v -> {
            if (billingManager != null && billingManager.isReady() && TextUtils.isEmpty(billingManager.getToken())
                    && !TextUtils.isEmpty(billingManager.getPriceString("yearly")))
                billingManager.launchPurchase("yearly");
            else if (!TextUtils.isEmpty(billingManager.getToken()))
                SnackbarUtils.makeThemedSnackbar(getActivity(), mRootView,
                        R.string.subscription_purchased_already, 0).show();
        });
    }

    /**
     * Only these two product ids map to a period; every other id, including an empty one, yields
     * "old", which restorePurchase treats as a restore.
     */
    private String periodForProduct(String productId) {
        switch (productId) {
            case "monthly_v5_9.99":
                return "monthly";
            case "annual_v5_99.00":
                return "yearly";
            default:
                return "old";
        }
    }

    /**
     * The button is visible and wired only for a logged-in account, and refreshViews calls this
     * again so visibility follows login changes.
     */
    private void initChangePasswordButton(View view) {
        TextView changePasswordButton = (TextView) view.findViewById(R.id.buttonChangePassword);
        if (TermiusStorage.getInstance().isLoggedIn()) {
            changePasswordButton.setVisibility(View.VISIBLE);
            changePasswordButton.setOnClickListener(view1 -> openChangePassword());
        } else
            changePasswordButton.setVisibility(View.GONE);
    }

    /**
     * Restores the normal sync, reload and cloud-import listeners, replacing the onboarding
     * listeners set by styleAndBindLinks or the status methods; hideSubscriptionLayout is its
     * caller.
     */
    private void initViews() {
        initSyncLayout(mRootView);
        initSyncTime(mRootView);
        initReloadButton(mRootView);
        initImportAws(mRootView);
        initImportDigitalOcean(mRootView);
    }

    /**
     * Recolours every sync and import control with the theme's text colour and rebinds all of them
     * to onboarding. The locals shadow the fields of the same names but find the same views, and
     * the reload button is force-enabled so it stays tappable.
     */
    private void styleAndBindLinks() {
        LinearLayout mSyncLayout = (LinearLayout) mRootView.findViewById(R.id.syncLinLay);
        int linLayChildCount = mSyncLayout.getChildCount();
        for (int i = 0; i < linLayChildCount; ++i) {
            // Every child of the sync row is cast to TextView, so adding any other view type there
            // would throw ClassCastException.
            TextView currentSyncTextView = (TextView) mSyncLayout.getChildAt(i);
            currentSyncTextView.setTextColor(getResources().getColor(mTextColorRes));
        }
        mSyncLayout.setOnClickListener(SyncView -> OnboardingActivity.start(getActivity(), 105));

        TextView mReloadButton = (TextView) mRootView.findViewById(R.id.reloadButton);
        mReloadButton.setEnabled(true);
        mReloadButton.setTextColor(getResources().getColor(mTextColorRes));
        mReloadButton.setOnClickListener(ReloadButtonView -> OnboardingActivity.start(getActivity(), 105));

        TextView mImportAWSTextView = (TextView) mRootView.findViewById(R.id.importAWSLinLay);
        mImportAWSTextView.setTextColor(getResources().getColor(mTextColorRes));
        mImportAWSTextView.setOnClickListener(ImportAWSTextViewView -> OnboardingActivity.start(getActivity(), 108));

        TextView mImportDigitalOceanTextView = (TextView) mRootView.findViewById(R.id.importDigitalOceanLinLay);
        mImportDigitalOceanTextView.setTextColor(getResources().getColor(mTextColorRes));
        mImportDigitalOceanTextView.setOnClickListener(ImportDigitalOceanTextViewView -> OnboardingActivity.start(getActivity(), 108));
    }

    private void initLogoutButton(View view) {
        TextView logoutButton = (TextView) view.findViewById(R.id.buttonLogout);
        logoutButton.setOnClickListener(view1 -> onLogoutClicked());
    }

    /**
     * Seeds the shared LiveData from the persisted flag, false when absent; setValue requires the
     * main thread, which onCreate runs on.
     */
    private void loadSyncState() {
        boolean sync_in_progress = mPreferences.getBoolean("sync_in_progress", false);
        TermiusStorage.getInstance().getSyncInProgressState().setValue((sync_in_progress));
    }

    @Override
    public void logout() {
        Activity activity = getActivity();
        // Skips sign-out when the activity is gone or already finishing, since it would be
        // finished anyway.
        if (activity == null || activity.isDestroyed() || activity.isFinishing())
            return;
        SessionCleaner.signOutAndRedirect(activity);
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 457 is the request code used by both cloud-import launches, whose OK result carries a
        // message shown as a snackbar; 128 is the unsynced-logout launch, whose result may ask to
        // scroll back to the top. Both branches read data without a null check, so an OK result
        // must carry an Intent.
        if (requestCode == 457) {
            if (resultCode == Activity.RESULT_OK) {
                String message = data.getStringExtra("message");
                if (getView() != null)
                    SnackbarUtils.makeThemedSnackbar(getActivity(), getView(), message, 0).show();
            }
        } else if (requestCode == 128) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getBooleanExtra("scrollToTop", false))
                    ((ScrollView) mRootView.findViewById(R.id.scroll_view)).scrollTo(0, 0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both view models come from the activity's provider, so getActivity must be non-null
        // here, which holds once onCreate is reached.
        mPresenter = ViewModelProviders.of(getActivity()).get(UserProfilePresenter.class);
        mPresenter.attachView(this);
        mProfileViewModel = ViewModelProviders.of(getActivity()).get(UserProfileActivity.ProfileViewModel.class);
        SubscriptionStateViewModel stateViewModel = ViewModelProviders.of(getActivity()).get(SubscriptionStateViewModel.class);
        // Runs before the observers are registered so the first sync-state value they see is the
        // persisted one.
        loadSyncState();

        // Every new billing manager value, null included, restarts the presenter so the
        // subscription panel is recomputed against it.
        mProfileViewModel.getDialogState().observe(this, billingManager -> mPresenter.start());

        stateViewModel.getLiveData().observe(this, isProVersion -> {
            // Only an explicit true hides the purchase layout; false or null leaves it as the
            // presenter last set it.
            if(isProVersion != null && isProVersion) {
                hideSubscriptionLayout();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mThemeMode = TermiusStorage.getInstance().getThemeId();
        // Theme id 0 and 1 keep the same disabled text colour and differ in background; any other
        // id uses a different pair.
        if (mThemeMode == 0) {
            mBackgroundColorRes = R.color.dark_promo_gradient_start;
            mTextColorRes = R.color.primary_light_b66;
        } else if (mThemeMode == 1) {
            mBackgroundColorRes = R.color.white;
            mTextColorRes = R.color.primary_light_b66;
        } else {
            mBackgroundColorRes = R.color.white;
            mTextColorRes = R.color.white_alpha_38;
        }

        // Forces the parent container to fill its own parent by editing its existing params, so
        // container and its layout params must be non-null.
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(layoutParams);

        mRootView = inflater.inflate(R.layout.user_info_fragment, container, false);

        mInflater = inflater;

        // All views the status methods and sync observer touch are bound here, before the fragment
        // starts and before any LiveData update can be delivered.
        initVerifyEmail(mRootView);
        initTitleViews(mRootView);

        initReloadButton(mRootView);
        initSyncTime(mRootView);
        initSyncLayout(mRootView);
        initImportAws(mRootView);
        initImportDigitalOcean(mRootView);
        initSubscriptionViews(mRootView);

        initChangePasswordButton(mRootView);
        initLogoutButton(mRootView);
        initTwoFaLayout(mRootView);
        LayoutUtils.fadeIn(mRootView);

        // A new two-factor manager is built for every view creation, bound to the current
        // activity.
        mTwoFactorDialog = new TwoFactorManager(getActivity());

        // The inflated content is placed inside the shared scrolling background layout, and that
        // wrapper is what the fragment returns.
        return wrapWithLayoutAndMargin(mRootView,
                R.layout.base_scroll_fragment_with_bg,
                R.dimen.layout_util_no_top_margin);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A progress dialog left open would outlive the paused screen, so it is closed here; the
        // sync listener added in onResume is removed to keep the pair balanced.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        AdapterRegistry.getInstance().getSyncServiceHelper().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the account and re-registers for sync callbacks before asking the
        // network state.
        mPresenter.loadAccount();
        AdapterRegistry.getInstance().getSyncServiceHelper().addListener(this);
        AsyncOnlineCheckerKt.asyncOnlineChecker(online -> {
            // The profile is fetched only when online and no sync is flagged in preferences; the
            // lambda returns null because the Kotlin function type it implements requires a return
            // value.
            if (online && !mPreferences.getBoolean("sync_in_progress", false)) {
                AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
            }
            return null;
        });
        refreshViews();
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // Sync results are not interpreted here; the presenter decides how they affect the screen.
        mPresenter.onServiceCallback(resultCode, resultData);
    }

    public void showSubscriptionRestored() {
        SnackbarUtils.makeThemedSnackbar(getActivity(), mRootView, getActivity().getString(R.string.subscription_restored_message), 0).show();
    }

    private void onSyncClicked () {
        {
            //Disable views immediately
            setSyncEnabled(false);
            setReloadEnabled(false);

            // Both controls are disabled first; a null or true state returns here and leaves them
            // disabled until the sync-state observer updates them.
            LiveData<Boolean> syncLiveData = TermiusStorage.getInstance().getSyncInProgressState();

            if (syncLiveData.getValue() == null || syncLiveData.getValue())
                return;

            // A logged-in account starts a full sync; otherwise the user is sent to onboarding.
            if (TermiusStorage.getInstance().isLoggedIn()) {
                AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
            } else {
                OnboardingActivity.start(getActivity(), 105);
            }
        }
    }

    /**
     * Not logged in leads to onboarding; an already synced identity reloads at once with
     * ignoreShared false; otherwise a dialog with a checkbox decides first.
     */
    private void confirmReloadData() {
        if (!TermiusStorage.getInstance().isLoggedIn()) {
            OnboardingActivity.start(getActivity(), 105);
        } else if (!SyncServiceHelper.isIdentitySynced()) {
            View layout = View.inflate(getContext(), R.layout.reload_dialog_layout, null);
            final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialogs alertDialogs = new AlertDialogs(builder);
            // One listener serves both buttons, so the which check ensures only the positive
            // button saves or reloads.
            DialogInterface.OnClickListener positiveCallback = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // When checked, the preference is turned on, settings are pushed, the SSH
                    // config table is marked as failed, and the reload then runs with ignoreShared
                    // true.
                    if (checkBox.isChecked()) {
                        mPreferences.edit().putBoolean("use_sync_keys_and_passwords", true).apply();
                        SASettings savedSettings = new SASettings(getContext());
                        AdapterRegistry.getInstance().getSyncServiceHelper().putSettings(savedSettings);
                        AdapterRegistry.getInstance().getSshConfigDBAdapter().markTableAsUpdateFailed();
                    }
                    reloadData(checkBox.isChecked());
                }
                dialog.cancel();
                dialog.dismiss();
            };
            alertDialogs.reloadData(layout)
                    .setPositiveButton(R.string.ok, positiveCallback)
                    .setNegativeButton(R.string.cancel, positiveCallback).create().show();
        }
        else {
            reloadData(false);
        }
    }

    @Override
    public LifecycleOwner getLifecycleOwner() {
        // The activity, not the fragment, is returned, so anything bound to this owner lives as
        // long as the activity.
        return getActivity();
    }

    @Override
    public void onSyncComplete() {
        mTwoFactorDialog.dismissDialog();
        showUsernameChangeResult(true);
    }

    @Override
    public void onProgressShown() {
        mTwoFactorDialog.setLoading(true);
    }

    @Override
    public void onSyncStarted() {
        hideSubscriptionLayout();
        mProgressBar.setIndeterminate(true);
    }

    @Override
    public void openTrialExpiredScreen() {
        // Without an attached activity the trial-expired screen is not opened.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Logger.debug("TermiusTrialExpiredActivity from UserProfileFragment openTrialExpiredScreen from presenter");
            TermiusTrialExpiredActivity.Companion.start(activity, true, AvoAnalytics.ChoosePlanSource.TRIAL_EXPIRED);
        }
    }

    private void openChangePassword() {
        Intent myIntent = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(myIntent);
    }

    private void openCloudServers() {
        // Request code 457 routes the returned message to the snackbar branch of onActivityResult.
        Intent intent = new Intent(getContext(), CloudServersActivity.class);
        intent.setAction("action_do");
        startActivityForResult(intent, 457);
    }

    /**
     * Enabled uses the background colour resource for text and disabled uses the text colour
     * resource, both picked in onCreateView.
     */
    private void setRestoreEnabled(final boolean enabled) {
        mRestoreButton.setEnabled(enabled);
        if (enabled) {
            mRestoreButton.setTextColor(ContextCompat.getColor(getContext(), mBackgroundColorRes));
        } else {
            mRestoreButton.setTextColor(ContextCompat.getColor(getContext(), mTextColorRes));
        }
    }

    private void setSyncEnabled(final boolean enabled) {
        // The row itself is always toggled, but the label colour changes only when the row
        // contains the sync-now view.
        mSyncLayout.setEnabled(enabled);
        if (mSyncNowView != null) {
            if (enabled) {
                mSyncNowView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
            } else {
                mSyncNowView.setTextColor(ContextCompat.getColor(getContext(), R.color.flat_disabled_text));
            }
        }
    }

    /**
     * Besides hiding the purchase block, this rebinds the default listeners, undoing any
     * onboarding redirects set before it.
     */
    private void hideSubscriptionLayout() {
        mBuySubscriptionLayout.setVisibility(View.GONE);
        initViews();
    }

    private void initTitleViews(View rootView) {
        this.mPremiumTitle = (TextView) rootView.findViewById(R.id.premium_title);
        this.mSaveTitle = (TextView) rootView.findViewById(R.id.save_title);
    }

    public void initSubscriptionViews(final View rootView) {
        this.mTeamManagerInfoView = (TextView) rootView.findViewById(R.id.manager_of_team_info);
        this.mTeamManageLink = (TextView) rootView.findViewById(R.id.team_subscription_manage_link);
        this.mTeamRenewalTitleView = (TextView) rootView.findViewById(R.id.team_subscription_renewal_info_title);
        this.mManagerUserLayout = (ConstraintLayout) rootView.findViewById(R.id.manager_user_layout);
        this.mBuySubscriptionLayout = (ConstraintLayout) rootView.findViewById(R.id.buy_subscription_layout);

        this.mMonthlyButton = (LinearLayout) rootView.findViewById(R.id.monthly_subscription_button);
        this.mYearlyButton = (LinearLayout) rootView.findViewById(R.id.yearly_subscription_button);
        this.mMonthlyPriceView = (TextView) rootView.findViewById(R.id.monthly_price_value_title);
        this.mYearlyPriceView = (TextView) rootView.findViewById(R.id.yearly_price_value_title);

        this.mRestoreButton = (TextView) rootView.findViewById(R.id.restore_subscription);
        this.mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSubscript);
        this.mTodayView = (TextView) rootView.findViewById(R.id.textViewToday);
        this.mAccountLinkView = (TextView) rootView.findViewById(R.id.link_to_account);

        mRestoreButton.setOnClickListener(v -> restorePurchase());
        this.mTeamManageLink.setOnClickListener(v -> openAccountPage());
        this.mAccountLinkView.setOnClickListener(v -> openAccountPage());
        // The team owner's section opens the members' keys, a member's team line its own key.
        this.mManagerUserLayout.setOnClickListener(v -> openTeamScreen(new TeamKeyManagementFragment()));
        this.mTeamManagerInfoView.setOnClickListener(v -> openTeamScreen(new MemberKeyConfirmationFragment()));
    }

    /**
     * The new screen replaces the parent's container and is added to the back stack, so Back
     * returns to this profile.
     */
    private void openTeamScreen(Fragment screen) {
        getParentFragmentManager().beginTransaction().replace(R.id.container, screen).addToBackStack(null).commit();
    }

    /**
     * Same request code as the other cloud import, so both results are handled alike.
     */
    private void openAwsImport() {
        Intent intent = new Intent(getContext(), CloudServersActivity.class);
        intent.setAction("action_aws");
        startActivityForResult(intent, 457);
    }

    /**
     * Both controls are disabled first and re-enabled only when no sync runs and a last-sync time
     * is stored. Example: state false with a stored time shows the formatted last-sync text and
     * enables both; a null or false state with nothing stored shows the never-synced text and
     * leaves them disabled.
     */
    private void updateSyncTime(Boolean sync_in_progress) {
        String mLastSync = mPreferences.getString("last_sync_datetime", "");
        setReloadEnabled(false);
        setSyncEnabled(false);
        if ((sync_in_progress != null) && sync_in_progress) {
            mSyncTimeView.setText(R.string.sync_in_prog);
        } else if (!TextUtils.isEmpty(mLastSync)) {
            mSyncTimeView.setText(String.format(getString(R.string.last_sync), DateTimeUtils.formatLastSyncTime(mLastSync)));
            setReloadEnabled(true);
            setSyncEnabled(true);
        } else {
            mSyncTimeView.setText(R.string.no_sync);
        }
    }

    private void initImportAws(View view) {
        TextView importAWSLinLay = (TextView) view.findViewById(R.id.importAWSLinLay);

        // Logged-in users open the import screen; others go to onboarding with request code 108.
        importAWSLinLay.setOnClickListener(v -> {
            if (TermiusStorage.getInstance().isLoggedIn()) {
                openAwsImport();
            } else {
                OnboardingActivity.start(getActivity(), 108);
            }
        });
    }

    /**
     * The two-factor status and password button always refresh when possible, but the email row is
     * rebuilt only while the fragment is visible.
     */
    public void refreshViews() {
        if (m2faLayout != null)
            m2faLayout.updateStatus();

        if (getView() != null) {
            initChangePasswordButton(getView());
            if (isVisible())
                initVerifyEmail(getView());
        }
    }

    @Override
    public void onDialogDismissed() {
        mTwoFactorDialog.setLoading(false);
        mProgressDialog.dismiss();
    }

    @Override
    public void onTwoFactorRequested() {
        // The code typed by the user is passed to the presenter through TwoFactorActionListener.
        mTwoFactorDialog.requestToken(new TwoFactorActionListener());
    }

    /**
     * Bridges the two-factor dialog to the presenter; it holds no state of its own.
     */
    private class TwoFactorActionListener implements TwoFactorManager.TokenListener {

        @Override
        public void onTokenEntered(String code) {
            mPresenter.confirmCode(code);
        }
    }

    private void onLogoutClicked () {
        // With any unsynced items the user goes to the unsynced-logout screen, whose result
        // onActivityResult reads under code 128; otherwise a confirmation dialog is shown.
        if (AdapterRegistry.getInstance().getSyncServiceHelper().calcUnsyncedDataCount() > 0) {
            Intent unSyncedLogoutIntent = new Intent(getActivity(), UnsyncedLogoutActivity.class);
            unSyncedLogoutIntent.putExtra(UnsyncedLogoutActivity.EXTRA_MODE, UnsyncedLogoutActivity.MODE_LOGOUT);
            startActivityForResult(unSyncedLogoutIntent, 128);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialogs alertDialogs = new AlertDialogs(builder);
            // Only the positive button starts logout and opens the progress dialog; both buttons
            // then close the dialog.
            DialogInterface.OnClickListener positiveCallback = (dialog, which) -> {
                if(which == DialogInterface.BUTTON_POSITIVE){
                    AdapterRegistry.getInstance().getSyncServiceHelper().startExperimentalLogout();
                    mProgressDialog = new ProgressDialogHelper(getResources().getString(R.string.progressdialog_logout));
                    mProgressDialog.show(getActivity());
                }
                dialog.cancel();
                dialog.dismiss();
            };
            alertDialogs.logoutAlert().setPositiveButton(R.string.ok, positiveCallback)
                    .setNegativeButton(R.string.cancel, positiveCallback).create().show();
        }
    }

    /**
     * Fewer than 4 days left paints the bar red, otherwise accent; a theme id other than 0
     * switches accent to the alternate colour. Example: 3 days gives red, 4 days gives accent.
     */
    private void updateProgressTint(long daysToRenewal) {
        int redColor = ContextCompat.getColor(mProgressBar.getContext(), R.color.termius_red_accent);
        int accentColor = ContextCompat.getColor(mProgressBar.getContext(), R.color.accent);
        if (TermiusStorage.getInstance().getThemeId() != 0) {
            accentColor = ContextCompat.getColor(mProgressBar.getContext(), R.color.alt_accent);
        }

        if (daysToRenewal < 4) {
            mProgressBar.setProgressTintList(ColorStateList.valueOf(redColor));
        } else {
            mProgressBar.setProgressTintList(ColorStateList.valueOf(accentColor));
        }
    }

    private void setReloadEnabled(final boolean enabled) {
        mReloadButton.setEnabled(enabled);
        if (enabled) {
            mReloadButton.setTextColor(ContextCompat.getColor(getContext(), mBackgroundColorRes));
        } else {
            mReloadButton.setTextColor(ContextCompat.getColor(getContext(), mTextColorRes));
        }
    }

    private void initImportDigitalOcean(View view) {
        TextView importDigitalOceanLinLay = (TextView) view.findViewById(R.id.importDigitalOceanLinLay);
        // Logged-in users open the cloud screen; others go to onboarding with request code 114.
        importDigitalOceanLinLay.setOnClickListener(v -> {
            if (TermiusStorage.getInstance().isLoggedIn()) {
                openCloudServers();
            } else {
                OnboardingActivity.start(getActivity(), 114);
            }
        });
    }

    private boolean validateEmailField(FieldValidator emailFieldValidator) {
        // Passes only for non-empty text in a valid email format; on failure the validator uses
        // the incorrect-format string.
        return emailFieldValidator.validate(R.string.error_incorrect_format, input -> {
            return !TextUtils.isEmpty(input) && EmailFormatValidator.isValid(input);
        });
    }

    /**
     * Shows a long toast with the success or failure string.
     */
    public void showUsernameChangeResult(boolean isSucces) {
        String message;
        if(isSucces) {
            message = getString(R.string.username_change_succes);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        } else {
            message = getString(R.string.username_change_fail);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean validatePasswordField(FieldValidator passwordFieldValidator) {
        // Only emptiness is checked; any non-empty password passes.
        return passwordFieldValidator.validate(R.string.error_empty_password, input -> !TextUtils.isEmpty(input));
    }

    private void reloadData(boolean ignoreShared) {
        // ignoreShared is true only when the reload dialog's checkbox was ticked.
        AdapterRegistry.getInstance().getSyncServiceHelper().reloadAllData(ignoreShared);
    }

    @Override
    public void showProgressMessage(String message) {
        // Progress messages are displayed in the two-factor dialog's error area.
        mTwoFactorDialog.showError(message);
    }

    //-----------------------------------------SUBSCRIPTION STATES---------------------------------------------

    @Override
    public void onTrialStatus(boolean subscription, long daysToRenewal, long hoursToRenewal, int percent) {
        //Subscription settings
        mProgressBar.setVisibility(View.VISIBLE);
        // Paints the trial panel: progress bar, restore and account link visible, purchase buttons
        // refreshed. With time left, text is chosen in order hours, one hour, then days, the last
        // match winning. Example: hoursToRenewal 0 makes hoursToRenewal + 1 equal 1, giving the
        // one-hour text; daysToRenewal 3 then replaces it with the days text.
        mTeamManagerInfoView.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(false);
        mTodayView.setVisibility(View.VISIBLE);

        mRestoreButton.setVisibility(View.VISIBLE);
        mAccountLinkView.setVisibility(View.VISIBLE);

        mPremiumTitle.setText(R.string.premium_trial_section_title);

        updateSubscriptionButtons();
        if (daysToRenewal >= 0) { // not expired yet
            String renewText = getString(R.string.hours_before_expiry, hoursToRenewal);

            if (hoursToRenewal + 1 == 1) {
                renewText = getString(R.string.one_hour_before_expiry);
            }

            if (daysToRenewal > 1) {
                renewText = String.format(getString(R.string.days_before_expiry), daysToRenewal);
            }
            mProgressBar.setMax(100);
            mProgressBar.setProgress(percent);
            updateProgressTint(daysToRenewal);

            mTodayView.setText(renewText);
            mTeamRenewalTitleView.setText(renewText);
        } else { // expired
            // A negative day count means expired: red text, expired labels, and the purchase
            // buttons refreshed again.
            mTodayView.setTextColor(Color.RED);
            mTodayView.setText(R.string.expired);

            mTeamRenewalTitleView.setText(R.string.expired);
            mProgressBar.setIndeterminate(false);
            updateSubscriptionButtons();
        }
        setRestoreEnabled(true);
        refreshViews();
        // Without a subscription, sync and reload stay tappable but lead to onboarding instead of
        // syncing.
        if (!subscription) {
            View.OnClickListener listener = v -> {
                OnboardingActivity.start(getActivity(), 105);
            };
            mSyncLayout.setEnabled(true);
            mSyncLayout.setOnClickListener(listener);
            mReloadButton.setEnabled(true);
            mReloadButton.setOnClickListener(listener);
        }
    }

    @Override
    public void showChangeEmailDialog(String usernameFromDb, String oldUsernameFromService, String oldPasswordFromService) {
        // A service error for the old username prefills the stored name, selects it and shows the
        // error; otherwise the name is prefilled and focused only when an API key exists.
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LinearLayout changeEmailDialogLinLay = (LinearLayout) mInflater.inflate(R.layout.change_email_dialog, null);
        MaterialEditText emailEditText = (MaterialEditText) changeEmailDialogLinLay.findViewById(R.id.emailEditTextDialog);
        MaterialEditText passwordEditText = (MaterialEditText) changeEmailDialogLinLay.findViewById(R.id.passwordEditTextDialog);

        if (!TextUtils.isEmpty(oldUsernameFromService)) {
            emailEditText.setText(usernameFromDb);
            emailEditText.selectAll();
            emailEditText.setError(oldUsernameFromService);
        } else if (TermiusStorage.getInstance().getApiKey() != null) {
            emailEditText.setText(usernameFromDb);
            emailEditText.requestFocus();
            emailEditText.selectAll();
        }
        if (!TextUtils.isEmpty(oldPasswordFromService)) {
            passwordEditText.setError(oldPasswordFromService);
        }

        TextView popupMessageTextView = (TextView) changeEmailDialogLinLay.findViewById(R.id.description);
        popupMessageTextView.setText(R.string.change_username_messsage);
        popupMessageTextView.setVisibility(View.VISIBLE);

        emailEditText.setHint(R.string.change_user_dialog_text_hint);

        final FieldValidator emailFieldValidator = new FieldValidator(emailEditText);

        final FieldValidator passwordFieldValidator = new FieldValidator(passwordEditText);

        // The positive listener is left null and set after show(), because builder listeners
        // always close the dialog and getButton returns a button only once the dialog is shown.
        AlertDialog dialog = alert
                .setTitle(R.string.change_user_dialog_title)
                .setView(changeEmailDialogLinLay)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(view -> {
            // Short-circuit evaluation means the password is validated only after the email
            // passes, and the dialog closes only when both pass.
            if (validateEmailField(emailFieldValidator) && validatePasswordField(passwordFieldValidator)) {
                final CharSequence email = emailEditText.getText();
                final CharSequence password = passwordEditText.getText();
                if (email != null && password != null) {
                    mPresenter.changeEmail(email.toString(), password.toString());
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void showProgressDialog(String title) {
        // Replaces any earlier dialog reference; onPause and onDialogDismissed close the latest
        // one.
        mProgressDialog = new ProgressDialogHelper(title);
        mProgressDialog.show(getContext());
    }

    @Override
    public void onSubscriptionStatus(boolean subscription, long daysToRenewal, long hoursToRenewal, int progress) {
        // hideSubscriptionLayout runs first because its initViews call would otherwise overwrite
        // the onboarding listeners that the non-subscriber branch sets. Renewal text follows the
        // same hour, one hour, days order as the trial, with renewal strings.
        hideSubscriptionLayout();
        mProgressBar.setVisibility(View.VISIBLE);
        mTeamManagerInfoView.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(false);
        mTodayView.setVisibility(View.VISIBLE);

        mRestoreButton.setVisibility(View.VISIBLE);
        mAccountLinkView.setVisibility(View.VISIBLE);

        mPremiumTitle.setText(R.string.premium_subscription_section_title);

        if (subscription) {
            hideSubscriptionLayout();
        } else {
            updateSubscriptionButtons();
            styleAndBindLinks();
            View.OnClickListener listener = v -> OnboardingActivity.start(getActivity(), 105);

            mSyncLayout.setEnabled(true);
            mSyncLayout.setOnClickListener(listener);
            mReloadButton.setEnabled(true);
            mReloadButton.setOnClickListener(listener);
        }

        if (daysToRenewal >= 0) {
            String renewText = getString(R.string.hours_before_renewal, hoursToRenewal);
            if (hoursToRenewal + 1 == 1) {
                renewText = getString(R.string.one_hour_before_renewal);
            }

            if (daysToRenewal > 1) {
                renewText = String.format(getString(R.string.days_before_renewal), daysToRenewal);
            }

            mProgressBar.setMax(100);
            mProgressBar.setProgress(progress);
            updateProgressTint(daysToRenewal);

            mTodayView.setText(renewText);
            mTeamRenewalTitleView.setText(renewText);
        } else {
            mTodayView.setTextColor(Color.RED);
            mTodayView.setText(R.string.expired);
            mTeamRenewalTitleView.setText(R.string.expired);
            mProgressBar.setIndeterminate(false);
        }
        setRestoreEnabled(true);
        refreshViews();
    }

    @Override
    public void onTeamManager(TeamMemberAccount teamModel) {
        // The team manager's panel shows the team name and manager info but no progress, restore
        // or day count.
        hideSubscriptionLayout();
        mProgressBar.setIndeterminate(true);
        mTodayView.setVisibility(View.GONE);

        mRestoreButton.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(false);

        String title = String.format(getString(R.string.team_subscription_name_format), teamModel.getTeamName());
        String managerInfo = String.format(getString(R.string.team_manager_info_format), teamModel.getTeamOwner());

        mProgressBar.setVisibility(View.GONE);
        mManagerUserLayout.setVisibility(View.GONE);
        mTeamManagerInfoView.setVisibility(View.VISIBLE);

        // A negative renewal time opens the team-expired screen, guarded by teamExpiredShown so it
        // appears once.
        if (teamModel.getTimeToRenewal() < 0) {
            FragmentActivity activity = getActivity();
            if (activity != null && !teamExpiredShown) {
                teamExpiredShown = TeamSubscriptionExpiredActivity.showIfNeeded(activity);
            }
        }

        mPremiumTitle.setText(title);
        mTeamManagerInfoView.setText(managerInfo);

        refreshViews();
    }

    @Override
    public void onTeamSubscription(ExpiredState expiredState) {
        // The team subscription panel shows progress and the manager section but no restore
        // button.
        hideSubscriptionLayout();
        mProgressBar.setIndeterminate(true);
        mTodayView.setVisibility(View.GONE);

        mRestoreButton.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(false);

        String title = String.format(getString(R.string.team_subscription_name_format), expiredState.getTeamName());

        mProgressBar.setVisibility(View.VISIBLE);
        mManagerUserLayout.setVisibility(View.VISIBLE);
        mTeamManagerInfoView.setVisibility(View.GONE);

        mPremiumTitle.setText(title);

        if (expiredState.getDaysLeft() >= 0) {
            // hours equals 1 only when getHoursLeft is 0, which selects the one-hour text; more
            // than 1 day left switches to the days text.
            long hours = 1 + expiredState.getHoursLeft();
            String renewText = getString(R.string.hours_before_expiry, expiredState.getHoursLeft());
            if (hours == 1) {
                renewText = getString(R.string.one_hour_before_expiry);
            }

            if (expiredState.getDaysLeft() > 1) {
                renewText = String.format(getString(R.string.days_before_expiry), expiredState.getDaysLeft());
            }

            mProgressBar.setMax(100);
            mProgressBar.setProgress(expiredState.getProgress());
            updateProgressTint(expiredState.getDaysLeft());

            mTodayView.setText(renewText);
            mTeamRenewalTitleView.setText(renewText);
        } else {
            mTodayView.setTextColor(Color.RED);
            mTodayView.setText(R.string.expired);
            mTeamRenewalTitleView.setText(R.string.expired);
            mProgressBar.setIndeterminate(false);
            // Once expired, the purchase buttons are refreshed, so the purchase block can appear
            // again when a billing manager exists.
            updateSubscriptionButtons();
        }

        refreshViews();

        // Without sync access, sync and reload lead to onboarding.
        if (!expiredState.isSyncAvailable()) {
            View.OnClickListener listener = v -> {
                OnboardingActivity.start(getActivity(), 105);
            };
            mSyncLayout.setEnabled(true);
            mSyncLayout.setOnClickListener(listener);
            mReloadButton.setEnabled(true);
            mReloadButton.setOnClickListener(listener);
        }
    }

    @Override
    public void onStudentSubscription(StudentAccount states) {
        // Student accounts show only a status line and no progress bar, restore button or account
        // link while active.
        mProgressBar.setVisibility(View.GONE);
        mTeamManagerInfoView.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(false);
        mTodayView.setVisibility(View.VISIBLE);
        mTodayView.setTextColor(ThemeUtils.resolveThemeAttribute(getContext(), R.attr.clickableLayoutDescriptionColor));
        mRestoreButton.setVisibility(View.GONE);
        mAccountLinkView.setVisibility(View.GONE);

        mPremiumTitle.setText(R.string.premium_student_section_title);

        hideSubscriptionLayout();

        if (states.getTimeToRenewal() >= 0) {
            mTodayView.setText(R.string.student_subscription_active);
        } else {
            // Only the second string is coloured red: start is the length after the first string
            // and its space, and end is the length after the second, so the span covers exactly
            // that text.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getString(R.string.student_subscription_has_expired)).append(" ");
            int start = builder.length();
            builder.append(getString(R.string.has_expired));
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTodayView.setText(builder);
            mProgressBar.setIndeterminate(false);
            mRestoreButton.setVisibility(View.VISIBLE);
            updateSubscriptionButtons();
        }
        setRestoreEnabled(true);
        refreshViews();

        // Without pro mode active, sync and reload lead to onboarding.
        if (!states.isProModeActive()) {
            View.OnClickListener listener = v -> {
                OnboardingActivity.start(getActivity(), 105);
            };
            mSyncLayout.setEnabled(true);
            mSyncLayout.setOnClickListener(listener);
            mReloadButton.setEnabled(true);
            mReloadButton.setOnClickListener(listener);
        }
    }

    @Override
    public int getCount() {
        // Returns a string resource id, not a count.
        return R.string.user_info_title;
    }
}
