/*
 * Defines the contract between the profile presenter and its screen. The outer interface is what
 * the screen calls on the presenter. The nested UserProfileViewActions is what the screen
 * implements for the presenter to call back: it reports account and sync state, and opens and
 * closes the email dialogs. The screen must pass itself to attachView before calling start.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;

import com.server.auditor.ssh.client.models.ExpiredState;
import com.server.auditor.ssh.client.models.StudentAccount;
import com.server.auditor.ssh.client.models.TeamMemberAccount;

/**
 * The profile screen's presenter: what the screen asks of it, and (UserProfileViewActions) what
 * it tells the screen.
 */
public interface UserProfileView {

    void attachView(UserProfileViewActions view);

    void start();

    void loadAccount();

    void getUserEmailData();

    void onServiceCallback(int resultCode, Bundle resultData);

    void confirmCode(String code);

    void changeEmail(String email, String password);

    interface UserProfileViewActions {
        /**
         * The observer of the account state is bound to this owner, so it stops receiving updates
         * once the owner is destroyed.
         */
        LifecycleOwner getLifecycleOwner();

        void logout();

        void onSyncStarted();

        void onSyncComplete();

        void onProgressShown();

        void openTrialExpiredScreen();

        void onDialogDismissed();

        void onTwoFactorRequested();

        void showProgressMessage(String message);

        void showProgressDialog(String title);

        /**
         * The presenter passes the email to prefill, then the email error and password error;
         * empty strings mean no error.
         */
        void showChangeEmailDialog(String usernameFromDb, String oldUsernameFromService, String oldPasswordFromService);

        void onTrialStatus(boolean subscription, long daysToRenewal, long hoursToRenewal, int percent);

        void onSubscriptionStatus(boolean subscription, long daysToRenewal, long hoursToRenewal, int progress);

        void onTeamManager(TeamMemberAccount teamModel);

        void onTeamSubscription(ExpiredState expiredState);

        void onStudentSubscription(StudentAccount states);
    }
}
