/*
 * Shows the plan-choice screen, picking one of two layouts from the design variant passed in its
 * intent, and routes results and back presses through an activity-scoped NavigationViewModel.
 * Companion.start is the entry point: it may skip the launch because of a stored preference, and
 * otherwise launches only when neither the static shownFlag nor the application's trial-showing
 * flag is set. shownFlag is raised before the launch and, with the application flag, cleared in
 * onDestroy, so repeated start calls between a launch and the activity's destruction do nothing.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

public final class TermiusTrialExpiredActivity extends TransparentStatusBarActivity {

    public static final Companion Companion = new Companion();

    /**
     * Static, so it is shared by every call to Companion.start regardless of instance.
     */
    private static boolean shownFlag;
    private NavigationViewModel viewModel;

    public static final void setShownFlag(boolean shown) {
        shownFlag = shown;
    }

    public static final boolean isShownFlag() {
        return shownFlag;
    }

    private final void lockOrientationIfPhone() {
        if (!this.getResources().getBoolean(R.bool.isTablet)) {
            // Requested only when the isTablet boolean resource is false; onCreate calls this
            // before super.onCreate.
            this.setRequestedOrientation(1);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A matching request with this result code closes the screen; results for the other
        // request code go to the BillingManager held as the view model's events value, only when
        // both it and the data are present.
        if (requestCode == 6273 && resultCode == -1) {
            this.finish();
        } else if (requestCode == 32459) {
            BillingManager billingManager = (BillingManager) this.viewModel.getEvents().getValue();
            if (billingManager != null && data != null) {
                billingManager.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back never closes the activity here: it advances the selected item by one, so 2 becomes
        // 3, or sets it to 0 when nothing is selected yet.
        Integer selected = (Integer) this.viewModel.getSelectedItem().getValue();
        if (selected != null) {
            this.viewModel.getSelectedItem().setValue(selected + 1);
        } else {
            this.viewModel.getSelectedItem().setValue(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored theme is applied before super.onCreate so inflated views use it;
        // super.onCreate then applies the theme again and sets up the transparent status bar.
        TermiusStorage storage = TermiusStorage.getInstance();
        ThemeUtils.setThemeById(this, storage.getThemeId());
        this.lockOrientationIfPhone();
        super.onCreate(savedInstanceState);
        ViewModel model = ViewModelProviders.of(this).get(NavigationViewModel.class);
        this.viewModel = (NavigationViewModel) model;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Missing extras default to showing the basic plan and to a null design variant.
            this.viewModel.setEnabled(intent.getBooleanExtra("show_basic_plan", true));
            String designVariant = intent.getStringExtra("design_variant");
            this.viewModel.setTitle(designVariant);
        }

        // Only this exact variant string selects the comparison layout; any other value, including
        // null, uses the default layout.
        if ("DirectComparisonExperimentNewDesign".equals(this.viewModel.getTitle())) {
            this.setContentView(R.layout.choose_plan_activity_layout);
        } else {
            this.setContentView(R.layout.termius_trial_expired_activity_layout);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing both flags lets the next start call launch the screen again.
        TermiusApplication.setTrialShowing(false);
        shownFlag = false;
        super.onDestroy();
    }

    public static final class Companion {
        private Companion() {
        }

        public final boolean isShown() {
            return TermiusTrialExpiredActivity.isShownFlag();
        }

        public final void setShown(boolean shown) {
            TermiusTrialExpiredActivity.setShownFlag(shown);
        }

        /**
         * Returns without launching when showBasicPlan is true and the IS_TRIAL_PROMO_SHOWED
         * preference is set; a false showBasicPlan skips that check.
         */
        public final void start(Context context, boolean showBasicPlan, AvoAnalytics.ChoosePlanSource choosePlanSource) {
            if (showBasicPlan) {
                TermiusStorage storage = TermiusStorage.getInstance();
                if (storage.getPreferences().getBoolean("IS_TRIAL_PROMO_SHOWED", false)) {
                    return;
                }
            }

            if (!this.isShown() && !TermiusApplication.isTrialShowing()) {
                // Marked shown before startActivity, so calls made before the activity is created
                // do not launch a second copy.
                this.setShown(true);
                Intent intent = new Intent(context, TermiusTrialExpiredActivity.class);
                intent.putExtra("show_basic_plan", showBasicPlan);
                // The variant read from Firebase Remote Config travels as an extra and decides the
                // layout in onCreate.
                String designVariant = FirebaseRemoteConfig.getInstance().getString("choose_plan_direct_comparison_group");
                intent.putExtra("design_variant", designVariant);
                context.startActivity(intent);
                AnalyticsTracker.getInstance().validateChoosePlanSource(choosePlanSource);
            }

        }
    }
}
