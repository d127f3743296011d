/*
 * Implements PushServices on top of Google Play services availability checks. prepare does
 * nothing, getToken always returns null, and the constructor ignores its context.
 */
package com.server.auditor.ssh.client.notifications;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

class GmsPushServices implements PushServices {

    public GmsPushServices(Context context) {
    }

    @Override
    public boolean isAvailable(Activity activity) {
        int connectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // A result of 0 means the services are ready. Any other result returns false, after either
        // showing the library's resolution dialog (when the error is user-resolvable) or finishing
        // the activity.
        if (connectionResult != 0) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionResult)) {
                GoogleApiAvailability.getInstance().getErrorDialog(activity, connectionResult, 9000).show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void prepare(Activity activity) {
    }

    @Override
    public String getToken() {
        return null;
    }
}
