/*
 * Drives the account section of settings, whose entries change with login state: login shows the
 * user name or a sign-in title, the logout entry either logs out or restores a subscription, and a
 * create-account entry is kept only while logged out. initPreferences sets up login, then logout,
 * then create-account; that order matters because create-account setup may remove and rebuild the
 * logout entry. Clicks are routed by reference comparison and start the login, profile,
 * unsynced-logout or re-registration screens, or run a confirmed logout through the sync helper.
 * The context is cast to the navigation drawer activity throughout, so this handler only works
 * hosted there.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.navigation.DrawerViewModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.settings.BasePreferenceHandler;
import com.server.auditor.ssh.client.settings.UnsyncedLogoutActivity;
import com.server.auditor.ssh.client.utils.SnackbarUtils;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogs;

public class AccountPreferences extends BasePreferenceHandler implements Preference.OnPreferenceClickListener{
    private FragmentManager fragmentManager;
    private BillingManager purchaseHelper;
    private Preference loginPreference;
    private Preference logoutPreference;
    private Preference createAccountPreference;


    public AccountPreferences(Context context, FragmentManager fragmentManager, PreferenceCategory category) {
        super(context, category);
        this.fragmentManager = fragmentManager;
        // The billing helper is read from the current value of the drawer view model's selection
        // LiveData and cast to BillingManager; it is captured once here and later supplies the
        // purchase token and SKU for restore.
        purchaseHelper = (BillingManager) ViewModelProviders.of((SshNavigationDrawerActivity) context).get(DrawerViewModel.class).getSelection().getValue();
    }

    private void setupLoginPreference(){
        loginPreference = findPreferenceByResId(R.string.settings_key_login);
        // Logged in with a stored API key shows its username as the title; logged in without one
        // shows a dedicated placeholder title.
        if(TermiusStorage.getInstance().isLoggedIn()){
            if (TermiusStorage.getInstance().getApiKey() != null) {
                loginPreference.setTitle(TermiusStorage.getInstance().getApiKey().getUsername());
            } else {
                loginPreference.setTitle(R.string.settings_null_apikey_title);
            }
        } else {
            loginPreference.setTitle(context.getString(R.string.settings_login_title));
        }
        loginPreference.setOnPreferenceClickListener(this);
    }

    private void setupCreateAccountPreference() {
        createAccountPreference = findPreferenceByResId(R.string.settings_key_create_account);
        if(TermiusStorage.getInstance().isLoggedIn()){
            // findPreferenceByResId can return null when the entry is not in the category, so both
            // branches guard against it.
            if (createAccountPreference != null) {
                category.removePreference(createAccountPreference);
            }
        } else {
            if (createAccountPreference != null) {
                category.addPreference(createAccountPreference);
                createAccountPreference.setOnPreferenceClickListener(this);
            } else {
                // Re-add the logout entry after the new create-account entry so it keeps its place below it
                category.removePreference(logoutPreference);

                // No create-account entry exists, so a new one is built with the same key and
                // title and appended after the logout entry was taken out.
                createAccountPreference = new Preference(context);
                createAccountPreference.setKey(context.getString(R.string.settings_key_create_account));
                createAccountPreference.setTitle(context.getString(R.string.settings_create_account_title));
                createAccountPreference.setOnPreferenceClickListener(this);
                category.addPreference(createAccountPreference);

                // A fresh logout entry replaces the removed one and is appended last, which places
                // it below create-account; the field now points at this new instance so click
                // identity checks still match.
                logoutPreference = new Preference(context);
                logoutPreference.setKey(context.getString(R.string.settings_key_logout));

                if(TermiusStorage.getInstance().isLoggedIn()){
                    logoutPreference.setTitle(context.getString(R.string.settings_logout_title));
                } else {
                    logoutPreference.setTitle(context.getString(R.string.restore_subscription));
                }

                logoutPreference.setOnPreferenceClickListener(this);
                category.addPreference(logoutPreference);
            }
        }
    }

    private void setupLogoutPreference(){
        logoutPreference = findPreferenceByResId(R.string.settings_key_logout);
        if(TermiusStorage.getInstance().isLoggedIn()){
            logoutPreference.setTitle(context.getString(R.string.settings_logout_title));
        } else {
            logoutPreference.setTitle(context.getString(R.string.restore_subscription));
        }
        logoutPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        if(preference == loginPreference){
            if(TermiusStorage.getInstance().isLoggedIn()){

                preference.getContext().startActivity(new Intent(preference.getContext(), UserProfileActivity.class));

            } else {
                // Popping the back stack closes the current entry before the login screen starts;
                // its result comes back to the drawer activity with request code 4.
                SshNavigationDrawerActivity sshNavigationDrawerActivity =
                        (SshNavigationDrawerActivity) context;
                sshNavigationDrawerActivity.getSupportFragmentManager().popBackStack();
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setAction("sa_action_login");
                sshNavigationDrawerActivity.startActivityForResult(intent, 4);
            }
        }

        // Create-account clicks are ignored while logged in, matching setup, which removes the
        // entry in that state.
        if(preference == createAccountPreference && !TermiusStorage.getInstance().isLoggedIn()){

            SshNavigationDrawerActivity sshNavigationDrawerActivity = (SshNavigationDrawerActivity) context;

            sshNavigationDrawerActivity.getSupportFragmentManager().popBackStack();

            Intent createAccountIntent = new Intent(context, LoginActivity.class);
            // The registration screen is opened with its own action and a numeric extra, and its
            // result arrives under request code 3.
            createAccountIntent.setAction("sa_action_registration_for_trial");
            createAccountIntent.putExtra("future_type", 113);

            sshNavigationDrawerActivity.startActivityForResult(createAccountIntent, 3);

        }

        if(preference == logoutPreference) {

            if(TermiusStorage.getInstance().isLoggedIn()){
                // Any unsynced local data routes to a separate screen in logout mode instead of
                // the confirmation dialog; a count of 0 goes straight to the dialog.
                if (AdapterRegistry.getInstance().getSyncServiceHelper().calcUnsyncedDataCount() > 0){
                    Intent intent = new Intent(context, UnsyncedLogoutActivity.class);
                    intent.putExtra(UnsyncedLogoutActivity.EXTRA_MODE, UnsyncedLogoutActivity.MODE_LOGOUT);
                    context.startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    AlertDialogs alertDialogs = new AlertDialogs(builder);
                    // The same listener serves both buttons; only the positive one starts the
                    // logout, and either button closes the dialog.
                    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                AdapterRegistry.getInstance().getSyncServiceHelper().startExperimentalLogout();
                                // The back stack entry is popped immediately, before the drawer
                                // activity shows logout progress.
                                fragmentManager.popBackStackImmediate();
                                ((SshNavigationDrawerActivity) context).showLogoutProgress();
                                break;
                        }
                        dialog.cancel();
                        dialog.dismiss();
                    };
                    alertDialogs.logoutAlert()
                            .setPositiveButton(R.string.ok, dialogClickListener)
                            .setNegativeButton(R.string.cancel, dialogClickListener)
                            .create()
                            .show();
                }
            } else {
                // Not logged in: offer to restore an existing subscription through re-registration
                SshNavigationDrawerActivity drawerActivity = (SshNavigationDrawerActivity) context;
                // Without an account the logout entry acts as subscription restore, and a
                // non-empty purchase token is required to proceed.
                String purchaseToken = purchaseHelper.getToken();
                if (!TextUtils.isEmpty(purchaseToken)) {
                    SharedPreferences preferences = TermiusStorage.getInstance().getPreferences();

                    // Token and SKU are stored in the shared preferences before the
                    // re-registration screen starts, which returns under the same request code 4
                    // as login.
                    preferences.edit().putString("sa_pro_purchase_tooken", purchaseToken).apply();
                    preferences.edit().putString("sa_pro_subscription_sku", purchaseHelper.getSelectedSku()).apply();

                    Intent intent = new Intent(drawerActivity, LoginActivity.class);
                    intent.setAction("sa_action_re-registration");

                    drawerActivity.startActivityForResult(intent, 4);
                } else {
                    // With no token a snackbar reports that no subscription was found, shown only
                    // if the content frame view exists to anchor it.
                    View view = drawerActivity.findViewById(R.id.content_frame);
                    if (view != null) {
                        SnackbarUtils.makeThemedSnackbar(context,
                                view,
                                R.string.no_subscription_found_snackbar,
                                0).show();
                    }
                }
            }
        }
        // Returning false leaves every click unconsumed, so the default handling of the preference
        // still runs.
        return false;
    }

    @Override
    protected void initPreferences() {
        setupLoginPreference();
        setupLogoutPreference();
        setupCreateAccountPreference();
    }
}
