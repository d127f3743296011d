package com.valmenex.termius.libtermius.shadows;

import com.valmenex.termius.libtermius.PortForwarding;

import org.apache.sshd.client.session.forward.PortForwardingTracker;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Stand-in for the native SSH core's PortForwarding (libtermius, not available here): the
 * forwarding that ShadowSshClient set up, with the address and port it bound.
 */
@Implements(value = PortForwarding.class, isInAndroidSdk = false)
public class ShadowPortForwarding {
    PortForwardingTracker tracker;

    @Implementation
    protected void close() {
        try {
            tracker.close();
        } catch (IOException ignored) {
            // the session is gone, and the forwarding with it
        }
    }

    @Implementation
    protected String getBindAddress() {
        return tracker.getBoundAddress().getHostName();
    }

    @Implementation
    protected int getBindPort() {
        return tracker.getBoundAddress().getPort();
    }
}
