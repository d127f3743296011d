package com.valmenex.termius.libtermius.shadows;

import com.valmenex.termius.libtermius.EventLoop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native SSH core's EventLoop (libtermius, not available here): starts and stops
 * the thread that the stand-in's callbacks run on.
 */
@Implements(value = EventLoop.class, isInAndroidSdk = false)
public class ShadowEventLoop {
    @Implementation
    protected void init() {
    }

    @Implementation
    protected void start() {
        NativeLoop.start();
    }

    @Implementation
    protected void stop() {
        NativeLoop.stop();
    }
}
