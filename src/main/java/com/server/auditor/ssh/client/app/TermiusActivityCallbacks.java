/*
 * Watches activity lifecycles to tell when the app enters and leaves the foreground, counting
 * started activities other than the splash screen. The first start while the count is zero reports
 * foreground to analytics when enabled and runs the pin-required check; later starts check the
 * lock timeout, except on the pin and pattern screens. The last stop records the time of last
 * activity for the pin guard.
 */
package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.server.auditor.ssh.client.navigation.SplashScreenActivity;
import com.server.auditor.ssh.client.pincode.PinCodeGuard;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.pincode.pattern.LockPatternActivity;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

public final class TermiusActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of started, not yet stopped, non-splash activities; zero means none is started.
     */
    private int startedActivityCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (activity instanceof SplashScreenActivity) {
            TermiusApplication.splashScreenPresented = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof SplashScreenActivity) {
            // Splash is skipped here and in onActivityStopped alike, so the count stays balanced.
            return;
        }
        if (startedActivityCount == 0) {
            TermiusStorage storage = TermiusStorage.getInstance();
            if (storage.isAnalyticsEnabled()) {
                AnalyticsTracker.getInstance().onAppForeground();
            }
            new PinCodeGuard().checkPinRequired(activity);
        } else if (!(activity instanceof PinScreenActivity) && !(activity instanceof LockPatternActivity)) {
            new PinCodeGuard().checkLockTimeout(activity);
        }
        startedActivityCount++;
        TermiusApplication.setAppInBackground(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof SplashScreenActivity) {
            return;
        }
        startedActivityCount--;
        if (startedActivityCount != 0) {
            return;
        }
        new PinCodeGuard().updateLastActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
