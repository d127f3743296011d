/*
 * Holds the single EventBus instance shared by this process, created when the class loads.
 */
package com.server.auditor.ssh.client.utils;

public class EventBusHolder {
    private static org.greenrobot.eventbus.EventBus eventBus = new org.greenrobot.eventbus.EventBus();

    public static org.greenrobot.eventbus.EventBus getEventBus() {
        return eventBus;
    }
}
