/*
 * Each call returns a new Google Play services implementation, built with the given context.
 */
package com.server.auditor.ssh.client.notifications;

import android.content.Context;

public class PushServicesFactory {

    public static PushServices create(Context context) {
        return new GmsPushServices(context);
    }
}
