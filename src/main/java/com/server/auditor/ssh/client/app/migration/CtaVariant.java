/*
 * Abstract base for the menu call-to-action variants that ExperimentHelper returns.
 */
package com.server.auditor.ssh.client.app.migration;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class CtaVariant {
    private CtaVariant() {}

    public CtaVariant(DefaultConstructorMarker marker) {
        this();
    }
}
