package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the old Crashlytics crash reporter (com.crashlytics.android), which no registry
 * serves. Nothing is sent anywhere: exceptions and keys go to the local log.
 */
public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setLong(String key, long value) {
        Log.i(TAG, key + " = " + value);
    }
}
