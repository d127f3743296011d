/*
 * Two sides, front and back, carrying the fixed values 0 and 1.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

enum DisplaySide {
    FRONT(0), BACK(1);

    private final int value;

    public final int getValue() {
        return this.value;
    }

    DisplaySide(int value) {
        this.value = value;
    }
}
