/*
 * Hosts the profile screen. On each creation it sets up the toolbar, creates a billing manager and
 * publishes it through an activity-scoped view model, so fragments of this activity can read it.
 * Only on a fresh start does it add the profile fragment and take the toolbar title from it. Each
 * billing manager lives exactly as long as the activity instance that made it and is released in
 * onDestroy.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;
import com.server.auditor.ssh.client.navigation.updater.TitleUpdater;

/**
 * The account's profile screen, titled with the account's email. It holds the billing manager that
 * the profile fragment reads through the activity's ProfileViewModel.
 */
public class UserProfileActivity extends TransparentStatusBarActivity {

    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        billingManager = new BillingManager(this);
        // The view model outlives rotation but the manager does not: every onCreate makes a new
        // BillingManager and replaces the previous value, so readers see the one belonging to the
        // live activity.
        ViewModelProviders.of(this).get(ProfileViewModel.class).getDialogState().setValue(billingManager);
        // After a restore the fragment manager has already re-added the profile fragment, so
        // adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            UserProfileFragment profile = new UserProfileFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, profile)
                    .commit();
            // The profile's title names the account.
            new TitleUpdater(getSupportActionBar()).updateTitle(profile);
        }
    }

    @Override
    protected void onDestroy() {
        // Each activity instance made its own manager in onCreate, so each one releases it here.
        billingManager.onDestroy();
        super.onDestroy();
    }

    public static class ProfileViewModel extends ViewModel {
        private final MutableLiveData<BillingManager> dialogState = new MutableLiveData<>();

        public MutableLiveData<BillingManager> getDialogState() {
            return dialogState;
        }
    }
}
