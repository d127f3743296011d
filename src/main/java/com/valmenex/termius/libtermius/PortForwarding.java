/*
 * Java handle for an active native port forward that reports its bind address and port.
 */
package com.valmenex.termius.libtermius;

public final class PortForwarding {
    private long mObj;

    public PortForwarding() {
        mObj = 0;
    }

    public native void close();

    public native String getBindAddress();

    public native int getBindPort();
}
