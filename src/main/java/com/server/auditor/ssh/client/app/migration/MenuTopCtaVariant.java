/*
 * Singleton variant selected when the premium experiment value is exactly "MenuTopCTA".
 */
package com.server.auditor.ssh.client.app.migration;

import org.jetbrains.annotations.NotNull;

public final class MenuTopCtaVariant extends CtaVariant {

    @NotNull
    public static final MenuTopCtaVariant instance = new MenuTopCtaVariant();

    private MenuTopCtaVariant() {
        super(null);
    }
}
