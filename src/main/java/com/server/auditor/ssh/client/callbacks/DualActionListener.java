package com.server.auditor.ssh.client.callbacks;

/**
 * A listener with two steps: the first runs when a change begins (the network is lost), the
 * second when it completes (the network is back).
 */
public interface DualActionListener {
    /**
     * Expected to be followed by onSecondAction once the change completes.
     */
    void onFirstAction();

    void onSecondAction();
}
