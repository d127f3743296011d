package com.server.auditor.ssh.client.fragments.userprofile;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;

/**
 * The account's profile screen. It holds the billing manager that the profile fragment reads
 * through the activity's ProfileViewModel.
 */
public class UserProfileActivity extends TransparentStatusBarActivity {

    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        billingManager = new BillingManager(this);
        ViewModelProviders.of(this).get(ProfileViewModel.class).getDialogState().setValue(billingManager);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new UserProfileFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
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
