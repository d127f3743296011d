package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

import timber.log.Timber;

/**
 * The application: holds the process-wide context and the app-level lock, trial and splash flags,
 * and sets up logging, the image loader that the image views need, and the activity callbacks at start.
 */
public class TermiusApplication extends Application {

    /**
     * Key of the install's random user id in the main preferences.
     */
    public static final String USER_UUID_KEY = "user_uuid_key";

    /**
     * Set once the splash screen has been created in this process.
     */
    public static boolean splashScreenPresented;

    private static TermiusApplication instance;
    private static boolean appLocked;
    private static boolean trialShowing;
    private static boolean appInBackground = true;

    public static TermiusApplication getInstance() {
        return instance;
    }

    public static Context getTermiusAppContext() {
        return instance.getApplicationContext();
    }

    public static boolean isAppLocked() {
        return appLocked;
    }

    public static void setLocked(boolean locked) {
        appLocked = locked;
    }

    public static boolean isTrialShowing() {
        return trialShowing;
    }

    public static void setTrialShowing(boolean showing) {
        trialShowing = showing;
    }

    public static void setAppInBackground(boolean inBackground) {
        appInBackground = inBackground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        Fresco.initialize(this);
        TermiusStorage.start(this);
        registerActivityLifecycleCallbacks(new TermiusActivityCallbacks());
    }
}
