package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which the registry does
 * not serve. No sign-in service is reachable from here: no account is ever signed in, and a
 * sign-in attempt completes with a failure that says so.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new IllegalStateException(
                "No Firebase sign-in service is available; " + credential.getProvider() + " sign-in is not possible"));
    }

    /**
     * Empty body: no user is ever signed in here.
     */
    public void signOut() {
    }
}
