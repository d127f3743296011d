/*
 * Immutable event holding one message string, set at construction and read through getMessage.
 */
package com.server.auditor.ssh.client.synchronization;

public class SubscriptionNotRestoredEvent {

    private String message;

    public SubscriptionNotRestoredEvent(String pMessage){
        message = pMessage;
    }

    public String getMessage(){
        return message;
    }

}
