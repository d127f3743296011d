package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's sign-in result (com.google.firebase:firebase-auth); with no
 * sign-in service here, none is ever produced.
 */
public interface AuthResult {
}
