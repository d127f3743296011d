/*
 * Immutable holder that wraps one boolean value, fixed at construction.
 */
package com.server.auditor.ssh.client.ui;

public class BooleanFlag {
    public final boolean flag;

    public BooleanFlag(boolean flag) {
        this.flag = flag;
    }
}
