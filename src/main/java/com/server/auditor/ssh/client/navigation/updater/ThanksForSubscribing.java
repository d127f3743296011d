/*
 * Shows a thank-you screen after subscribing and then sends the user on to either registration or
 * their profile. start launches it with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance and
 * everything above it in the task is reused rather than stacked again. onCreate locks phones to
 * portrait, inflates the layout and writes false to the IS_TRIAL_PROMO_SHOWED preference.
 * finishAction reads the login state from TermiusStorage to pick the next screen.
 */
package com.server.auditor.ssh.client.navigation.updater;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;

public class ThanksForSubscribing extends TransparentStatusBarActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, ThanksForSubscribing.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void applyOrientation() {
        // The isTablet resource decides the case: only when it is false is portrait forced;
        // tablets keep any orientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            //noinspection ResourceType
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void finishAction(View v) {
        // A logged-out user goes to LoginActivity with the registration action. A logged-in user
        // goes to UserProfileActivity, where CLEAR_TOP reuses an existing profile screen.
        if (!TermiusStorage.getInstance().isLoggedIn()) {
            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
            loginIntent.setAction("sa_action_registration");
            startActivity(loginIntent);
        } else {
            Intent userProfileIntent = new Intent(this, UserProfileActivity.class);
            userProfileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(userProfileIntent);
        }
        // Runs in both branches, so going back never returns to this screen.
        finish();
    }

    @Override
    protected int getStatusBarColor() {
        // The superclass value is discarded and the constant below is always returned.
        super.getStatusBarColor();
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, so the orientation is set before the activity's window
        // is built.
        applyOrientation();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thanks_for_subscribing_layout);
        TermiusStorage.getInstance().getPreferences().edit().putBoolean("IS_TRIAL_PROMO_SHOWED", false).apply();
    }
}
