package com.server.auditor.ssh.client.synchronization.api;

import app.settings.AttributeFactory;

import java.util.Locale;

/**
 * Converts colour scheme names between the app's form ("solarized dark") and the API's form
 * ("solarized-dark").
 */
public class VariablesConverter {

    public static String deconvertToAPIColorScheme(String scheme) {
        if (scheme == null) {
            return null;
        }
        // " Solarized Dark" becomes "solarized-dark"; null stays null.
        return scheme.trim().toLowerCase(Locale.ENGLISH).replace(' ', '-');
    }

    /**
     * The app's name of an API scheme; a scheme the app does not know gives the default one.
     */
    public static String convertFromApiColorScheme(String scheme) {
        if (scheme == null) {
            return null;
        }
        // "Solarized-Dark" becomes "solarized dark", which is then checked against the app's list
        // of scheme names.
        String name = scheme.trim().toLowerCase(Locale.ENGLISH).replace('-', ' ');
        return AttributeFactory.COLOR_SCHEMES.contains(name) ? name : AttributeFactory.getDefaultColorScheme();
    }
}
