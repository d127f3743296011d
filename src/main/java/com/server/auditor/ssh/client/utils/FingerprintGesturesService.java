/*
 * Runs as an accessibility service to receive fingerprint-sensor gestures. Once the system
 * connects the service on API 26 or higher, it registers a gesture callback. Each detected gesture
 * is forwarded as a GestureEvent on the shared EventBusHolder bus, but only while both the
 * fingerprint preference and the storage flag allow it.
 */
package com.server.auditor.ssh.client.utils;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.FingerprintGestureController;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

public class FingerprintGesturesService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }



    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Fingerprint gesture support appeared in API 26, so older devices register nothing and
        // never post events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getFingerprintGestureController().registerFingerprintGestureCallback(new FingerprintGestureController.FingerprintGestureCallback() {
                @Override
                public void onGestureDetected(int gesture) {
                    super.onGestureDetected(gesture);
                    // Both checks are made on each gesture, so a change to the preference or the
                    // storage flag takes effect without registering the callback again.
                    if (TermiusStorage.getInstance().getPreferences().getBoolean(getString(R.string.settings_key_fingerprint_enable), false) &&
                            TermiusStorage.getInstance().isFingerprintGestureAllowed()) {
                        EventBusHolder.getEventBus().post(new GestureEvent(gesture));
                    }
                }

                @Override
                public void onGestureDetectionAvailabilityChanged(boolean available) {
                    super.onGestureDetectionAvailabilityChanged(available);
                }
            }, new Handler());
        }
    }

    @Override
    public void onInterrupt() {

    }
}
