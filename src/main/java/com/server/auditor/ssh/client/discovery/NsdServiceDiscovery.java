/*
 * Keeps one static list of four DNS-SD service types (SSH, IPP, Telnet and workstation), filled
 * once when the class loads and shared by every instance. startDiscovery hands that list and the
 * caller's listener to an NsdHelper built from the given context, and stopDiscovery asks the same
 * helper to stop.
 */
package com.server.auditor.ssh.client.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NsdServiceDiscovery {
    private static final List<String> serviceTypes = new ArrayList<>();

    static {
        serviceTypes.add("_ssh._tcp");
        serviceTypes.add("_ipp._tcp");
        serviceTypes.add("_telnet._tcp");
        serviceTypes.add("_workstation._tcp");
    }

    private final NsdHelper scanner;

    public NsdServiceDiscovery(final Context context) {
        this.scanner = new NsdHelper(context);
    }

    private void discover(final NsdManager.DiscoveryListener listener) {
        this.scanner.start(listener, serviceTypes);
    }

    public void startDiscovery(final NsdManager.DiscoveryListener listener) {
        this.discover(listener);
    }

    public void stopDiscovery() {
        this.scanner.stop();
    }
}
