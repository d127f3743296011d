/*
 * Vibrates for a given duration, picking the Vibrator call that matches the platform level.
 */
package com.server.auditor.ssh.client.utils;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public final class VibratorCompat {
    public static final void vibrate(Vibrator vibrator, long milliseconds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26
            // On API 26 and higher, a one-shot effect at the device's default amplitude is used.
            // Older devices use the duration-only call.
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
}
