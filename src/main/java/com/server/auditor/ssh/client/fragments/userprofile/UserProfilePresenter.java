/*
 * Presents the profile screen's account state and the change-of-email flow, and lives as a
 * ViewModel so it can outlive a single view. The screen attaches itself, then start subscribes to
 * the account interactor's state, and each state is turned into one view call chosen by its type.
 * Sync results come back through onServiceCallback: email results go to the email interactor,
 * which answers through the ChangeEmailCallback methods below, and a 401 on a profile load logs
 * the user out. attachView must come before start and the other calls, because they use view
 * without checking it.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.interactor.ChangeEmailInteractor;
import com.server.auditor.ssh.client.app.interactor.ChangeEmailInteractorImpl;
import com.server.auditor.ssh.client.app.interactor.UserAccountInteractorImpl;
import com.server.auditor.ssh.client.models.AccountState;
import com.server.auditor.ssh.client.models.ExpiredState;
import com.server.auditor.ssh.client.models.ExpiredSubscription;
import com.server.auditor.ssh.client.models.PremiumAccount;
import com.server.auditor.ssh.client.models.ProAccount;
import com.server.auditor.ssh.client.models.StudentAccount;
import com.server.auditor.ssh.client.models.TeamMemberAccount;

/**
 * Keeps the profile screen's account state across its fragments: it tells the screen which
 * subscription section to show from the stored account type, reloads the profile from the server,
 * and runs the change of email.
 */
public class UserProfilePresenter extends ViewModel implements UserProfileView, ChangeEmailInteractor.ChangeEmailCallback {

    /**
     * Replaced by each attachView. Because the presenter can outlive a view, calls always go to
     * the view attached last.
     */
    private UserProfileViewActions view;
    private final UserAccountInteractorImpl accountInteractor;
    private final ChangeEmailInteractor changeEmailInteractor;

    public UserProfilePresenter() {
        TermiusStorage storage = TermiusStorage.getInstance();
        // This callback checks view because the interactor may report an expired trial before any
        // view is attached.
        accountInteractor = new UserAccountInteractorImpl(storage.getPreferences(), storage.getSecureStorage(),
                () -> {
                    if (view != null) {
                        view.openTrialExpiredScreen();
                    }
                });
        changeEmailInteractor = new ChangeEmailInteractorImpl(storage.getSecureStorage(), this);
    }

    @Override
    public void attachView(UserProfileViewActions view) {
        this.view = view;
    }

    @Override
    public void start() {
        LiveData<AccountState> state = accountInteractor.getState();
        // Removing this owner's observers first keeps repeated start calls from stacking
        // observers; without it every state change would update the view once per call.
        state.removeObservers(view.getLifecycleOwner());
        state.observe(view.getLifecycleOwner(), this::showAccount);
    }

    private void showAccount(AccountState state) {
        // Only the first matching branch runs. A state of none of these types leaves the view
        // unchanged.
        if (state instanceof ExpiredSubscription) {
            ExpiredSubscription trial = (ExpiredSubscription) state;
            view.onTrialStatus(trial.isProModeActive(), trial.getTimeToRenewal(), trial.getHoursToRenewal(), trial.getPercent());
        } else if (state instanceof PremiumAccount) {
            PremiumAccount premium = (PremiumAccount) state;
            view.onSubscriptionStatus(premium.isProModeActive(), premium.getTimeToRenewal(), premium.getHoursToRenewal(), premium.getPercent());
        } else if (state instanceof ProAccount) {
            // A Pro account has no renewal data, so the subscription section is shown inactive
            // with fixed values.
            view.onSubscriptionStatus(false, -1, 0, 0);
        } else if (state instanceof TeamMemberAccount) {
            view.onTeamManager((TeamMemberAccount) state);
        } else if (state instanceof ExpiredState) {
            view.onTeamSubscription((ExpiredState) state);
        } else if (state instanceof StudentAccount) {
            view.onStudentSubscription((StudentAccount) state);
        }
    }

    @Override
    public void loadAccount() {
        // When the user is not logged in nothing happens, not even the sync-started indicator.
        if (TermiusStorage.getInstance().isLoggedIn()) {
            view.onSyncStarted();
            // The answer arrives asynchronously through onServiceCallback, tagged with the
            // "action_get_user_profile" action.
            AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
        }
    }

    @Override
    public void getUserEmailData() {
        changeEmailInteractor.requestCurrentEmailForChange();
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // A null bundle yields a null action, which matches neither branch. Calling equals on the
        // literals avoids a NullPointerException.
        String action = resultData == null ? null : resultData.getString("bundle_action");
        if ("action_change_email".equals(action)) {
            changeEmailInteractor.onChangeEmailResult(resultCode, resultData);
        } else if ("action_get_user_profile".equals(action) && resultCode == 401) {
            view.logout();
        }
    }

    @Override
    public void confirmCode(String code) {
        view.onProgressShown();
        changeEmailInteractor.sendAuthyCode(code);
    }

    @Override
    public void changeEmail(String email, String password) {
        view.showProgressDialog(email);
        changeEmailInteractor.changeEmail(email, password);
    }

    @Override
    public void showCurrentEmail(String email) {
        // Empty strings open the dialog with the current email filled in and no errors shown.
        view.showChangeEmailDialog(email, "", "");
    }

    @Override
    public void onAuthyCodeRequired() {
        // The progress dialog is closed before the two-factor prompt opens.
        view.onDialogDismissed();
        view.onTwoFactorRequested();
    }

    @Override
    public void showAuthyError(String error) {
        view.showProgressMessage(error);
    }

    @Override
    public void showFormError(String email, String emailError, String passwordError) {
        view.onDialogDismissed();
        // The dialog reopens with the email as typed, so the user only corrects the fields that
        // have errors.
        view.showChangeEmailDialog(email, emailError, passwordError);
    }

    @Override
    public void onEmailChanged() {
        view.onDialogDismissed();
        view.onSyncComplete();
    }

    @Override
    protected void onCleared() {
        // onCleared runs once, when the owner is finished for good rather than on rotation.
        accountInteractor.refresh();
        super.onCleared();
    }
}
