/*
 * Singleton variant returned when no recognised experiment value applies or the config read fails.
 */
package com.server.auditor.ssh.client.app.migration;

import org.jetbrains.annotations.NotNull;

public final class DefaultCtaVariant extends CtaVariant {

    @NotNull
    public static final DefaultCtaVariant instance = new DefaultCtaVariant();

    private DefaultCtaVariant() {
        super(null);
    }
}
