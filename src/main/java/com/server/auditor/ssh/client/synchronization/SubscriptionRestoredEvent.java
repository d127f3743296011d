/*
 * Stateless marker class with no fields; only its type carries meaning.
 */
package com.server.auditor.ssh.client.synchronization;

public class SubscriptionRestoredEvent {

    public SubscriptionRestoredEvent() {
    }

}
