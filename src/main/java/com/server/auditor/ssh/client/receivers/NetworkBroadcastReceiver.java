/*
 * Receives connectivity broadcasts and tells a DualActionListener whether the device has lost or
 * gained a network. The listener must be set with setListener; until then broadcasts are ignored.
 */
package com.server.auditor.ssh.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.server.auditor.ssh.client.callbacks.DualActionListener;

/**
 * Hears connectivity changes: a lost network runs the listener's first action, a connected
 * network its second.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

    private DualActionListener listener;

    public void setListener(DualActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores every broadcast until a listener is set, and any broadcast whose action is not
        // the connectivity change.
        if (listener == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network, or a network that is not connected all
        // count as lost, the same as the no-connectivity extra. Only a connected active network
        // runs the second action.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) || info == null || !info.isConnected()) {
            listener.onFirstAction();
        } else {
            listener.onSecondAction();
        }
    }
}
