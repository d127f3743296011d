package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's signed-in user (com.google.firebase:firebase-auth).
 */
public abstract class FirebaseUser {
    public abstract String getEmail();
}
