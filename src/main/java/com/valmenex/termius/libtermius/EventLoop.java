/*
 * Wraps a native event loop; loading the class loads the termius library, and construction
 * initialises the loop.
 */
package com.valmenex.termius.libtermius;

public final class EventLoop {
    static {
        System.loadLibrary("termius");
    }

    private native void init();

    public EventLoop() {
        init();
    }

    public native void start();

    public native void stop();
}
