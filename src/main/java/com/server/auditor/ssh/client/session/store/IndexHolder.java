/*
 * Mutable holder for an integer index that reads -1 until setIndex is called.
 */
package com.server.auditor.ssh.client.session.store;

public class IndexHolder {
    private int index = -1;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void notifyIndex(int index) {}
}
