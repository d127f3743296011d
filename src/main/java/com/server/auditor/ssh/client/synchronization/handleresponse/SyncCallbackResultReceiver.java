package com.server.auditor.ssh.client.synchronization.handleresponse;

import android.os.Bundle;

/**
 * Hears the result of each request SyncIntentService runs: the HTTP status (-1 when no request
 * was made) and the bundle, whose "bundle_action" names the request.
 */
public interface SyncCallbackResultReceiver {

    /**
     * One receiver hears every request, so it has to branch on "bundle_action".
     */
    void onServiceCallback(int statusCode, Bundle resultData);
}
