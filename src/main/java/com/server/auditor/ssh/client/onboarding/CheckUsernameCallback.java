/*
 * Handles the backend's username check made after Google sign-in, and moves the user on from
 * WelcomeActivity to LoginActivity. A true result opens trial registration under request 3, and a
 * present but false result opens login under request 4. Both carry the email, and
 * WelcomeActivity.onActivityResult handles either result. Every path first dismisses the
 * activity's shared progress dialog, so the spinner started by the Google flow never outlives this
 * callback.
 */
package com.server.auditor.ssh.client.onboarding;

import android.content.Intent;

import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameResponse;

import timber.log.Timber;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CheckUsernameCallback implements Callback<CheckUsernameResponse> {
    /**
     * Used for its progress dialog and to launch the next screen, so that screen's result returns
     * to its onActivityResult.
     */
    final WelcomeActivity activity;
    final String email;

    CheckUsernameCallback(WelcomeActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void onResponse(Call<CheckUsernameResponse> call, Response<CheckUsernameResponse> response) {

        if (response.isSuccessful()) {
            // A body whose result is true picks registration; a body that is present but false
            // picks login; a missing body only logs.
            if (response.body() != null && response.body().getResult()) {
                activity.progressDialog.dismiss();
                Intent startY = new Intent(activity, LoginActivity.class);
                startY.setAction("sa_action_registration_for_trial");
                startY.putExtra("sso_email", email);
                startY.putExtra("future_type", 109);
                activity.startActivityForResult(startY, 3);
            } else if (response.body() != null) {
                activity.progressDialog.dismiss();
                Intent startY = new Intent(activity, LoginActivity.class);
                startY.setAction("sa_action_login");
                startY.putExtra("sso_email", email);
                activity.startActivityForResult(startY, 4);
            } else {
                activity.progressDialog.dismiss();
                Timber.e("Error calling the API");
            }
        } else {
            // Responses outside the 2xx range only log and dismiss, which leaves the user on the
            // welcome screen.
            activity.progressDialog.dismiss();
            Timber.e("Error calling the API");
        }
    }

    @Override
    public void onFailure(Call<CheckUsernameResponse> call, Throwable t) {
        // Network errors, and errors while building the request or reading the response, land here
        // with the same outcome as a failed response.
        activity.progressDialog.dismiss();
        Timber.e("Error calling the API");
    }
}
