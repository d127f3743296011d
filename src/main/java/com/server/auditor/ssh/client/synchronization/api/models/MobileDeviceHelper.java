package com.server.auditor.ssh.client.synchronization.api.models;

import android.os.Build;

import com.server.auditor.ssh.client.app.AdapterRegistry;

/**
 * What the API server is told about this device: its stored token, the app's version and the
 * device's system, model and maker.
 */
public class MobileDeviceHelper {

    public String getToken() {
        return AdapterRegistry.getInstance().getDeviceToken();
    }

    public String getAppVersion() {
        return AdapterRegistry.getInstance().getVersionName();
    }

    public String getOsVersion() {
        // The user-visible release string, not the API level.
        return Build.VERSION.RELEASE;
    }

    public String getType() {
        // Always the same platform name, whatever the device.
        return "android";
    }

    public String getName() {
        return Build.MODEL;
    }

    public String getSubName() {
        return Build.MANUFACTURER;
    }
}
