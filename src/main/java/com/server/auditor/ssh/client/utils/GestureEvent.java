/*
 * Carries the integer gesture id from the fingerprint callback to bus subscribers.
 */
package com.server.auditor.ssh.client.utils;

public class GestureEvent {
    private int gestureId;

    public GestureEvent(int gestureId) {
        this.gestureId = gestureId;
    }

    public int getGestureId() {
        return gestureId;
    }
}
