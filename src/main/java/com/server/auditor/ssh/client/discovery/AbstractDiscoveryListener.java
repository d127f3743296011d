/*
 * Empty abstract base for NSD discovery listeners, marked for API level 16.
 */
package com.server.auditor.ssh.client.discovery;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;

@TargetApi(16)
public abstract class AbstractDiscoveryListener implements NsdManager.DiscoveryListener {
}
