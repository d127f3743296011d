/*
 * Singleton variant selected when the premium experiment value is exactly "MenuBannerCTA".
 */
package com.server.auditor.ssh.client.app.migration;

import org.jetbrains.annotations.NotNull;

public final class MenuBannerCtaVariant extends CtaVariant {

    @NotNull
    public static final MenuBannerCtaVariant instance = new MenuBannerCtaVariant();

    private MenuBannerCtaVariant() {
        super(null);
    }
}
