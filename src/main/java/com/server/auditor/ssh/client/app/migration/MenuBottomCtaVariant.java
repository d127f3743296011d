/*
 * Singleton variant selected when the premium experiment value is exactly "MenuBottomCTA".
 */
package com.server.auditor.ssh.client.app.migration;

import org.jetbrains.annotations.NotNull;

public final class MenuBottomCtaVariant extends CtaVariant {

    @NotNull
    public static final MenuBottomCtaVariant instance = new MenuBottomCtaVariant();

    private MenuBottomCtaVariant() {
        super(null);
    }
}
