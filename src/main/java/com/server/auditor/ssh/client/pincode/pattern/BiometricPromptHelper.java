package com.server.auditor.ssh.client.pincode.pattern;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.server.auditor.ssh.client.R;

import java.util.concurrent.Executor;

/** Shows the system's biometric prompt over a lock screen; the callback hears its answer. */
public final class BiometricPromptHelper {

    private BiometricPromptHelper() {
    }

    public static void showPrompt(FragmentActivity activity, String title, Executor executor,
                                  BiometricPrompt.AuthenticationCallback callback) {
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setNegativeButtonText(activity.getString(R.string.cancel))
                .build();
        new BiometricPrompt(activity, executor, callback).authenticate(promptInfo);
    }
}
