package com.server.auditor.ssh.client.fragments.loginregistration;

/**
 * Posted on the event bus when registration finds the email taken; the login activity then
 * shows login with that email.
 */
public class TokenHolder {
    private final String token;

    /**
     * The value is stored as given; null is not rejected.
     */
    public TokenHolder(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
