package com.valmenex.termius.libtermius.shadows;

import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;

/**
 * Plain stand-in for the native library's mosh client behind MoshClientSessionTransport
 * (libtermius, not available here): no mosh client runs, so starting one reports an error through
 * the transport's own onError, from the client's side, once connect has returned; stopping it
 * reports its exit.
 */
@Implements(value = MoshClientSessionTransport.class, isInAndroidSdk = false)
public class ShadowMoshClientSessionTransport {
    @RealObject
    private MoshClientSessionTransport transport;

    @Implementation
    protected void start(String host, int port, String key, int columns, int rows) {
        new Thread(() -> {
            synchronized (transport) {
                report("onError", "No mosh client is available to reach " + host + ":" + port);
            }
        }).start();
    }

    @Implementation
    protected void sendData(byte[] data) {
    }

    @Implementation
    protected void sendSize(int columns, int rows) {
    }

    @Implementation
    protected void stop() {
        report("onExit", null);
    }

    private void report(String callback, String message) {
        try {
            Method method = message == null ? MoshClientSessionTransport.class.getDeclaredMethod(callback)
                    : MoshClientSessionTransport.class.getDeclaredMethod(callback, String.class);
            method.setAccessible(true);
            method.invoke(transport, message == null ? new Object[0] : new Object[]{message});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
