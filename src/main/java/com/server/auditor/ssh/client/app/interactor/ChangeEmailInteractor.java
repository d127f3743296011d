package com.server.auditor.ssh.client.app.interactor;

import android.os.Bundle;

/**
 * Changes the account's email on the server, with a two-factor code when the server asks for one.
 */
public interface ChangeEmailInteractor {

    /**
     * The server may answer by asking for a two-factor code instead of changing the email at once.
     */
    void changeEmail(String newEmail, String password);

    void requestCurrentEmailForChange();

    void onChangeEmailResult(int requestCode, Bundle data);

    /**
     * Sends the two-factor code the user typed after the callback's onAuthyCodeRequired asked for
     * one.
     */
    void sendAuthyCode(String code);

    interface ChangeEmailCallback {
        void showCurrentEmail(String email);

        void onAuthyCodeRequired();

        void showAuthyError(String error);

        void showFormError(String email, String emailError, String passwordError);

        void onEmailChanged();
    }
}
