package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's Google provider (com.google.firebase:firebase-auth): turns
 * Google sign-in tokens into a credential.
 */
public final class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    /**
     * Both tokens are ignored, unlike in Firebase.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID);
    }
}
