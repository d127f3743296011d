package com.server.auditor.ssh.client.billing;

/**
 * Receives the result of a purchase from the billing backend.
 */
public interface PremiumView {
    public void onSuccess();
    public void onError();
}
