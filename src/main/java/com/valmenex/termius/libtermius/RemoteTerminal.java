/*
 * Java handle for a remote terminal channel: sends raw bytes and sizes (columns first) and closes.
 */
package com.valmenex.termius.libtermius;

public final class RemoteTerminal {
    private long mObj;

    public RemoteTerminal() {
        mObj = 0;
    }

    public native void close();

    public native void sendData(byte[] data);

    public native void sendSize(int cols, int rows);
}
