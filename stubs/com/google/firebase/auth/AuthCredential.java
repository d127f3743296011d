package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's credential (com.google.firebase:firebase-auth), naming the
 * provider that issued it.
 */
public class AuthCredential {
    private final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }
}
