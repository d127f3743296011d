/*
 * Touch listener that never consumes events, so every touch passes through to normal handling.
 */
package com.server.auditor.ssh.client.adapters;

import android.view.MotionEvent;
import android.view.View;

class NoOpTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
