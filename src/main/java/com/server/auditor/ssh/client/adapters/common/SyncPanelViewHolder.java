/*
 * Drives the navigation drawer header, switching between a default, promo, profile and trial
 * header according to the user's account state. The constructor adds three extra headers to the
 * NavigationView, hides all four, wires their click targets and starts observing the
 * sync-in-progress LiveData. On each resume, updateNavHeaderState subscribes again to the account
 * state, and updateHeader picks the visible header and fills it. updateSyncStatusText keeps the
 * sync line of both the profile and trial headers in step. Taps lead to login, the profile, the
 * plan chooser, an in-app purchase or a team landing page opened in the browser.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.migration.ExperimentHelper;
import com.server.auditor.ssh.client.app.migration.MenuBannerCtaVariant;
import com.server.auditor.ssh.client.app.migration.MenuTopCtaVariant;
import com.server.auditor.ssh.client.app.interactor.UserAccountInteractorImpl;
import com.server.auditor.ssh.client.app.interactor.UserTypeSource;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.models.AccountState;
import com.server.auditor.ssh.client.models.ExpiredState;
import com.server.auditor.ssh.client.models.ExpiredSubscription;
import com.server.auditor.ssh.client.models.FreeAccount;
import com.server.auditor.ssh.client.models.PremiumAccount;
import com.server.auditor.ssh.client.models.ProAccount;
import com.server.auditor.ssh.client.models.StudentAccount;
import com.server.auditor.ssh.client.models.TeamMemberAccount;
import com.server.auditor.ssh.client.models.TrialAccount;
import com.server.auditor.ssh.client.navigation.DrawerViewModel;
import com.server.auditor.ssh.client.navigation.TermiusTrialExpiredActivity;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

public class SyncPanelViewHolder implements LifecycleObserver {
    private View defaultHeaderView;
    private View promoHeaderView;
    private View profileHeaderView;

    private TextView learnMoreView;
    private TextView titleView;
    private TextView syncTitleView;
    private View expiredSyncView;
    private TextView subtitleView;
    private TextView reactivateTitleView;
    private TextView teamBannerLearnMore;
    private AppCompatImageView teamBannerDismissButton;
    private Group teamBannerGroup;
    private View teamBannerBackground;

    private View trialHeaderView;
    private TextView trialTitleView;
    private TextView trialSubtitleView;
    private TextView trialLearnMoreView;
    private TextView trialSyncTitleView;

    /**
     * Supplies the account-state LiveData on each resume and is refreshed on destroy. It is
     * created in the constructor, so the lifecycle callbacks rely on that branch having run.
     */
    private UserTypeSource navHeaderState;
    /**
     * Stays null until the first resume. It keeps the previous subscription so that it can be
     * removed before a new one is made.
     */
    private LiveData<AccountState> accountStateLiveData = null;

    private View accountTouchView;
    private View subscriptionTouchView;

    /**
     * The last value pushed by the sync-in-progress LiveData. It stays null until the first
     * emission, which is why updateSyncStatusText checks it for null before unboxing.
     */
    private Boolean syncBusy = null;

    /**
     * Obtained from the host activity's ViewModelProvider, so it is the same instance any other
     * code gets for DrawerViewModel from that activity. Its selection holds the BillingManager
     * used by the reactivate clicks.
     */
    private DrawerViewModel trialViewModel;


    public SyncPanelViewHolder(NavigationView container, AppCompatActivity hostActivity, View.OnClickListener openProfileListener) {
        // Registering as an observer first means the ON_RESUME and ON_DESTROY handlers below run
        // for the host activity.
        hostActivity.getLifecycle().addObserver(this);
        if (hostActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED)) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());

            // The headers are inflated without a parent and then attached through addHeaderView.
            // The header at index 0 comes from the NavigationView's own layout and is treated as
            // the default header.
            profileHeaderView = inflater.inflate(R.layout.profile_header, null);
            promoHeaderView = inflater.inflate(R.layout.header_promo, null);
            trialHeaderView = inflater.inflate(R.layout.trial_header, null);
            defaultHeaderView = container.getHeaderView(0);

            container.addHeaderView(profileHeaderView);
            container.addHeaderView(promoHeaderView);
            container.addHeaderView(trialHeaderView);

            // All four headers start hidden. One of them becomes visible only when updateHeader
            // receives the first account state after a resume.
            defaultHeaderView.setVisibility(View.GONE);
            promoHeaderView.setVisibility(View.GONE);
            profileHeaderView.setVisibility(View.GONE);
            trialHeaderView.setVisibility(View.GONE);

            profileHeaderView.setOnClickListener(openProfileListener);
            promoHeaderView.setOnClickListener(this::openLoginScreen);

            titleView = profileHeaderView.findViewById(R.id.title);
            subtitleView = profileHeaderView.findViewById(R.id.subtitle);
            learnMoreView = profileHeaderView.findViewById(R.id.premium_header_learn_more);
            teamBannerLearnMore = profileHeaderView.findViewById(R.id.team_landing_banner_learn_more);
            teamBannerGroup = profileHeaderView.findViewById(R.id.team_landing_banner_group);
            teamBannerDismissButton = profileHeaderView.findViewById(R.id.team_landing_banner_dismiss_button);
            teamBannerBackground = profileHeaderView.findViewById(R.id.team_landing_banner_background);
            syncTitleView = profileHeaderView.findViewById(R.id.sync_title);
            reactivateTitleView = profileHeaderView.findViewById(R.id.reactivate_title);
            expiredSyncView = profileHeaderView.findViewById(R.id.view_for_expired_sync);

            trialTitleView = trialHeaderView.findViewById(R.id.trial_header_title);
            trialSubtitleView = trialHeaderView.findViewById(R.id.trial_header_subtitle);
            trialLearnMoreView = trialHeaderView.findViewById(R.id.trial_header_learn_more);
            trialLearnMoreView.setText(hostActivity.getString(R.string.header_trial_subtitle_learn_more));
            trialSyncTitleView = trialHeaderView.findViewById(R.id.trial_header_sync_title);

            accountTouchView = trialHeaderView.findViewById(R.id.account_touch_view);
            subscriptionTouchView = trialHeaderView.findViewById(R.id.subscription_touch_view);

            accountTouchView.setOnClickListener(openProfileListener);
            // Opens the plan chooser without the expired flag, tagged as a learn-more source. The
            // expired-trial path is the callback given to the interactor below, which passes true.
            subscriptionTouchView.setOnClickListener(view -> TermiusTrialExpiredActivity.Companion.start(view.getContext(), false, AvoAnalytics.ChoosePlanSource.LEARN_MORE));

            trialViewModel = ViewModelProviders.of(hostActivity).get(DrawerViewModel.class);

            navHeaderState = new UserAccountInteractorImpl(TermiusStorage.getInstance().getPreferences(), TermiusStorage.getInstance().getSecureStorage(),
                    () -> TermiusTrialExpiredActivity.Companion.start(hostActivity, true, AvoAnalytics.ChoosePlanSource.TRIAL_EXPIRED));

            // Observed with the activity as owner, so the sync text updates only while the
            // activity is active and the observer is dropped when the activity is destroyed.
            TermiusStorage.getInstance().getSyncInProgressState().observe(hostActivity, (it) -> {
                syncBusy = it;
                updateSyncStatusText();
            });


        }
    }

    /**
     * Builds the sync line shown in both the profile and trial headers. The line reads as in
     * progress when either the LiveData value or the stored "sync_in_progress" flag is true.
     * Otherwise it shows the stored last-sync time, or the no-sync text when that value is missing
     * or empty. For example, syncBusy null with the flag false and "last_sync_datetime" equal to
     * an empty string gives the no-sync text.
     */
    private void updateSyncStatusText() {
        boolean syncInProgress = TermiusStorage.getInstance().getPreferences().getBoolean("sync_in_progress", false);

        // Evaluates as (syncBusy != null && syncBusy) || syncInProgress. The null check prevents
        // unboxing a Boolean that is still null before the first emission.
        if (syncBusy != null && syncBusy || syncInProgress) {
            syncTitleView.setText(R.string.sync_in_prog);
            trialSyncTitleView.setText(R.string.sync_in_prog);
        } else {

            Context context = syncTitleView.getContext();
            String lastSyncTime = TermiusStorage
                    .getInstance().getPreferences()
                    .getString("last_sync_datetime", "");

            if (TextUtils.isEmpty(lastSyncTime)) {
                syncTitleView.setText(context.getString(R.string.no_sync));
                trialSyncTitleView.setText(context.getString(R.string.no_sync));
            } else {
                syncTitleView.setText(context.getString(R.string.last_sync, lastSyncTime));
                trialSyncTitleView.setText(context.getString(R.string.last_sync, lastSyncTime));
            }
        }
    }

    /**
     * Starts the login screen with the login action, using request code 4, so the result is
     * delivered to the host activity's onActivityResult. The view's context must be an Activity
     * for the cast to succeed.
     */
    private void openLoginScreen(View view) {
        Intent loginIntent = new Intent(view.getContext(), LoginActivity.class);
        loginIntent.setAction("sa_action_login");
        ((Activity) view.getContext()).startActivityForResult(loginIntent, 4);
    }

    /**
     * Logs the team learn-more tap to Firebase Analytics, then to AvoAnalytics when an experiment
     * variant is set, and then opens the team landing link.
     */
    private void openTeamLanding(View view) {
        FirebaseAnalytics
                .getInstance(TermiusApplication.getTermiusAppContext())
                .logEvent("LearnMoreAboutTeamButtonPressed", null);

        AvoAnalytics.PremiumToTeamAppExperiment premiumToTeamAppExperiment = null;
        String premiumToTeamAppExperimentVariant = ExperimentHelper.companion.getPremiumTeamExperiment();
        // A null or empty variant skips the AvoAnalytics event. An unrecognised non-empty variant
        // still sends the event, but with a null experiment value.
        if (premiumToTeamAppExperimentVariant != null && !TextUtils.isEmpty(premiumToTeamAppExperimentVariant)) {
            switch (premiumToTeamAppExperimentVariant) {
                case "MenuTopCTA":
                    premiumToTeamAppExperiment = AvoAnalytics.PremiumToTeamAppExperiment.MENU_TOP_CT_A;
                    break;
                case "MenuBottomCTA":
                    premiumToTeamAppExperiment = AvoAnalytics.PremiumToTeamAppExperiment.MENU_BOTTOM_CT_A;
                    break;
                case "MenuBannerCTA":
                    premiumToTeamAppExperiment = AvoAnalytics.PremiumToTeamAppExperiment.MENU_BANNER_CT_A;
                    break;
            }

            AvoAnalytics.trackLearnMoreAboutTeamButtonPressed(premiumToTeamAppExperiment);
        }

        String actionUriString = view.getContext().getString(R.string.termius_for_teams_landing_link);
        Uri actionIntentUri = Uri.parse(actionUriString);
        Intent launchIntent = new Intent(Intent.ACTION_VIEW, actionIntentUri);
        // If no installed app can handle the ACTION_VIEW intent, a dialog shows the link text
        // instead of starting the activity.
        if (launchIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
            view.getContext().startActivity(launchIntent);
        } else {
            new AlertDialog
                    .Builder(view.getContext())
                    .setTitle(R.string.message_could_not_open_browser)
                    .setMessage(actionUriString)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroyNavHeaderState() {
        navHeaderState.refresh();
    }

    /**
     * Runs on every resume. Observers attached to the previous LiveData are removed first so that
     * repeated resumes do not stack duplicate updateHeader callbacks. The state is then fetched
     * again from the interactor.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void updateNavHeaderState(LifecycleOwner owner) {
        timber.log.Timber.d("onResume", new Object[0]);
        if (accountStateLiveData != null) {
            accountStateLiveData.removeObservers(owner);
        }
        accountStateLiveData = navHeaderState.getState();
        accountStateLiveData.observe(owner, it -> updateHeader((AccountState) it));
    }

    /**
     * Shows the expired-subscription subtitle and the reactivate title. Both start a purchase of
     * the "yearly" product through the BillingManager currently selected in the view model. If
     * that manager is absent or not ready, the tap does nothing.
     */
    private void showSubscriptionExpired() {
        String expireText = subtitleView
                .getContext()
                .getString(R.string.header_premium_subtitle_subscription_expired);
        subtitleView.setText(expireText);
        subtitleView.setOnClickListener(v -> {
            BillingManager billingManager = trialViewModel.getSelection().getValue();
            if (billingManager != null && billingManager.isReady()) {
                billingManager.launchPurchase("yearly");
            }
        });

        subtitleView.setVisibility(View.VISIBLE);
        reactivateTitleView.setVisibility(View.VISIBLE);
        reactivateTitleView.setOnClickListener(v -> {
            BillingManager billingManager = trialViewModel.getSelection().getValue();

            if (billingManager != null && billingManager.isReady()) {
                billingManager.launchPurchase("yearly");
            }
        });
    }

    /**
     * Chooses the visible header from the account state's concrete type. A free account shows the
     * promo header. An expired subscription shows the trial header with a countdown. Premium, pro,
     * expired-state and team-member accounts show the profile header, with either a reactivate
     * prompt or the team call to action. A student account shows the profile header when pro mode
     * is active and otherwise the student countdown. A trial account shows the profile header
     * without sync lines or the team banner. Any other type leaves the headers unchanged.
     */
    private void updateHeader(AccountState type) {
        if (type instanceof FreeAccount) {
            profileHeaderView.setVisibility(View.GONE);
            trialHeaderView.setVisibility(View.GONE);
            showPromoHeader();
            syncTitleView.setVisibility(View.GONE);
            trialSyncTitleView.setVisibility(View.GONE);

        } else if (type instanceof ExpiredSubscription) {
            showLoadingHeader();
            defaultHeaderView.setVisibility(View.GONE);
            promoHeaderView.setVisibility(View.GONE);
            profileHeaderView.setVisibility(View.GONE);
            showTrial((ExpiredSubscription) type);
            trialHeaderView.setVisibility(View.VISIBLE);
            updateSyncStatusText();
            trialSyncTitleView.setVisibility(View.VISIBLE);
        } else if (type instanceof PremiumAccount || type instanceof ProAccount || type instanceof ExpiredState
                || type instanceof TeamMemberAccount) {
            showLoadingHeader();
            trialHeaderView.setVisibility(View.GONE);
            defaultHeaderView.setVisibility(View.GONE);
            promoHeaderView.setVisibility(View.GONE);
            profileHeaderView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.GONE);
            learnMoreView.setVisibility(View.GONE);
            // The learn-more text is cleared here because showSubscriptionExpired does not set it,
            // and showTeamLanding sets it only for the top variant.
            learnMoreView.setText("");
            // When pro mode is inactive, the reactivate prompt is shown and showTeamLanding is not
            // called, so the team banner keeps whatever visibility it had before.
            if (!type.isProModeActive()) {
                showSubscriptionExpired();
            } else {
                showTeamLanding();
            }
            updateSyncStatusText();
            syncTitleView.setVisibility(View.VISIBLE);
        } else if (type instanceof StudentAccount) {
            showLoadingHeader();
            defaultHeaderView.setVisibility(View.GONE);
            promoHeaderView.setVisibility(View.GONE);
            if (type.isProModeActive()) {
                profileHeaderView.setVisibility(View.VISIBLE);
                trialSyncTitleView.setVisibility(View.GONE);
                trialHeaderView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.GONE);
                showTeamLanding();
                updateSyncStatusText();
                syncTitleView.setVisibility(View.VISIBLE);
            } else {
                profileHeaderView.setVisibility(View.GONE);
                trialSyncTitleView.setVisibility(View.VISIBLE);
                trialHeaderView.setVisibility(View.VISIBLE);
                updateSyncStatusText();
                showStudentTrial((StudentAccount) type);
            }
        } else if (type instanceof TrialAccount) {
            showLoadingHeader();
            defaultHeaderView.setVisibility(View.GONE);
            promoHeaderView.setVisibility(View.GONE);
            profileHeaderView.setVisibility(View.VISIBLE);
            syncTitleView.setVisibility(View.GONE);
            trialSyncTitleView.setVisibility(View.GONE);
            learnMoreView.setVisibility(View.GONE);
            teamBannerGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the API key's username in both title views and a loading subtitle. When no API key is
     * stored, the titles keep their previous text.
     */
    private void showLoadingHeader() {
        if (TermiusStorage.getInstance().getApiKey() != null) {
            titleView.setText(TermiusStorage.getInstance().getApiKey().getUsername());
            subtitleView.setText("Loading...");
            trialTitleView.setText(TermiusStorage.getInstance().getApiKey().getUsername());
        }
    }

    /**
     * Resets every optional row of the profile header to hidden and then shows only what the
     * current menu CTA variant calls for. The top variant turns the subtitle and learn-more line
     * into links to the team page. The banner variant shows the team banner unless it was
     * dismissed before. Any other variant leaves just the sync title visible.
     */
    private void showTeamLanding() {
        this.subtitleView.setVisibility(View.GONE);
        reactivateTitleView.setVisibility(View.GONE);
        expiredSyncView.setVisibility(View.GONE);
        learnMoreView.setVisibility(View.GONE);
        teamBannerGroup.setVisibility(View.GONE);
        syncTitleView.setVisibility(View.VISIBLE);

        if (ExperimentHelper.companion.getMenuCtaVariant() instanceof MenuTopCtaVariant) {
            this.subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitleView.getContext().getString(R.string.team_landing_would_you_like_to_share));
            learnMoreView.setVisibility(View.VISIBLE);
            learnMoreView.setText(learnMoreView.getContext().getString(R.string.team_landing_learn_more_about_team));
            this.subtitleView.setOnClickListener(this::openTeamLanding);
            learnMoreView.setOnClickListener(this::openTeamLanding);
        } else if (ExperimentHelper.companion.getMenuCtaVariant() instanceof MenuBannerCtaVariant) {
            boolean banner_dismissed = TermiusStorage.getInstance()
                    .getPreferences()
                    .getBoolean("team_landing_menu_banner_dismissed", false);
            if (!banner_dismissed) {
                teamBannerGroup.setVisibility(View.VISIBLE);
                teamBannerLearnMore.setText(teamBannerLearnMore.getContext().getString(R.string.team_landing_learn_more_about_team));
                teamBannerLearnMore.setPaintFlags(teamBannerLearnMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                teamBannerLearnMore.setOnClickListener(this::openTeamLanding);
                // Gives the banner background its own click handler, so a tap inside the banner is
                // consumed there instead of reaching the profile header's open-profile listener.
                teamBannerBackground.setOnClickListener(v -> {
                    // Just eat click event and do nothing
                });
                // Dismissal hides the banner right away and stores the flag with apply, which
                // writes asynchronously. Later calls to showTeamLanding read the flag and keep the
                // banner hidden.
                teamBannerDismissButton.setOnClickListener(v -> {
                    teamBannerGroup.setVisibility(View.GONE);
                    TermiusStorage.getInstance()
                            .getPreferences()
                            .edit()
                            .putBoolean("team_landing_menu_banner_dismissed", true)
                            .apply();
                    FirebaseAnalytics.getInstance(TermiusApplication.getTermiusAppContext()).logEvent("MenuBannerDismissed", null);
                    AvoAnalytics.trackMenuBannerDismissed(AvoAnalytics.PromoType.PREMIUM_TO_TEAM);
                });
            }
        }
    }

    private void showPromoHeader() {
        promoHeaderView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the trial header for a student account whose pro mode is off. The subtitle is picked
     * from the days to renewal: 1 gives the one-day text, 2 or 3 give the few-days text with the
     * count, 0 or less give the expired text, and 4 or more keep the long text with the count. For
     * example, 3 days produces the expiring-days string formatted with 3.
     */
    private void showStudentTrial(StudentAccount type) {
        long days = type.getTimeToRenewal();

        String expireText = trialSubtitleView
                .getContext()
                .getString(R.string.header_premium_subtitle_long_student, days);

        if (days == 1) {
            expireText = trialSubtitleView
                    .getContext()
                    .getString(R.string.header_premium_subtitle_expiring_one_day_student);
        } else if (days > 0 && days < 4) {
            expireText = trialSubtitleView
                    .getContext()
                    .getString(R.string.header_premium_subtitle_expiring_days_student, days);
        } else if (days <= 0) {
            expireText = trialSubtitleView
                    .getContext()
                    .getString(R.string.header_premium_subtitle_your_trial_has_expired_student);
        }

        updateSyncStatusText();
        trialLearnMoreView.setOnClickListener(view -> TermiusTrialExpiredActivity.Companion.start(view.getContext(), false, AvoAnalytics.ChoosePlanSource.LEARN_MORE));
        // Html.fromHtml is used because the selected string resources are treated as HTML markup.
        trialSubtitleView.setText(Html.fromHtml(expireText));
        trialSubtitleView.setOnClickListener(view -> TermiusTrialExpiredActivity.Companion.start(view.getContext(), false, AvoAnalytics.ChoosePlanSource.LEARN_MORE));
    }

    /**
     * Follows the same day thresholds as showStudentTrial but uses the non-student strings. For
     * example, days equal to 0 selects the trial-has-expired text. Both the learn-more line and
     * the subtitle open the plan chooser as a learn-more source.
     */
    private void showTrial(ExpiredSubscription type) {
        long days = type.getTimeToRenewal();

        String expireText = trialSubtitleView
                .getContext()
                .getString(R.string.header_premium_subtitle_long_trial, days);

        if (days == 1) {
            expireText = trialSubtitleView
                    .getContext()
                    .getString(R.string.header_premium_subtitle_expiring_one_day);
        } else if (days > 0 && days < 4) {
            expireText = trialSubtitleView
                    .getContext()
                    .getString(R.string.header_premium_subtitle_expiring_days, days);
        } else if (days <= 0) {
            expireText = trialSubtitleView
                    .getContext()
                    .getString(R.string.header_premium_subtitle_your_trial_has_expired);
        }
        updateSyncStatusText();
        trialLearnMoreView.setOnClickListener(view -> TermiusTrialExpiredActivity.Companion.start(view.getContext(), false, AvoAnalytics.ChoosePlanSource.LEARN_MORE));
        trialSubtitleView.setText(Html.fromHtml(expireText));
        trialSubtitleView.setOnClickListener(view -> TermiusTrialExpiredActivity.Companion.start(view.getContext(), false, AvoAnalytics.ChoosePlanSource.LEARN_MORE));
    }
}
