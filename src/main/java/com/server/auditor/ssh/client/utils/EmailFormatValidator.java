package com.server.auditor.ssh.client.utils;

import android.util.Patterns;

/**
 * Whether a text has the form of an email address.
 */
public final class EmailFormatValidator {

    private EmailFormatValidator() {
    }

    public static boolean isValid(CharSequence email) {
        // Null gives false, and the whole text must match, not just a part of it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
