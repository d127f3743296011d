/*
 * An accessibility delegate whose event initialization does nothing, so views using it do not fill
 * in accessibility events with their own details.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public final class ChangePasswordAccessibilityDelegate extends View.AccessibilityDelegate {
    ChangePasswordAccessibilityDelegate() {}

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        // Skips the default initialization of the event.
    }
}
