/*
 * Shows the androidx BiometricPrompt with a given title and a Cancel button, and reports the
 * outcome to the caller's callback on the given executor. It has no state of its own.
 */
package com.server.auditor.ssh.client.pincode.pattern;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.server.auditor.ssh.client.R;

import java.util.concurrent.Executor;

/**
 * Asks for the fingerprint or face that unlocks the app; the callback hears the outcome.
 */
public final class BiometricPromptHelper {

    private BiometricPromptHelper() {
    }

    public static void showPrompt(FragmentActivity activity, String title, Executor executor,
                                  BiometricPrompt.AuthenticationCallback callback) {
        // The builder rejects a prompt that has neither a negative button nor device-credential
        // fallback, so the Cancel text is required here.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setNegativeButtonText(activity.getString(R.string.cancel))
                .build();
        // Each call creates a fresh BiometricPrompt tied to the activity, and authenticate shows
        // it straight away.
        new BiometricPrompt(activity, executor, callback).authenticate(promptInfo);
    }
}
