/*
 * Builds a preferences repository by wrapping the application's default shared preferences.
 */
package com.server.auditor.ssh.client.keystorage2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.PreferencesWrapper;
import com.server.auditor.ssh.client.app.TermiusApplication;

import kotlin.jvm.internal.Intrinsics;

public final class DefaultPreferencesFactory implements RepositoryFactory {

    public AppPreferences createRepository(Context context) {
        // The context must be non-null, yet the preferences always come from the application
        // context rather than this one.
        Intrinsics.checkParameterIsNotNull(context, "context");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                TermiusApplication.getTermiusAppContext()
        );
        // Throws if the lookup returned null; the message text is only a diagnostic.
        Intrinsics.checkExpressionValueIsNotNull(sharedPreferences, "PreferenceManager.getDef\u2026ppContext()\n            )");

        return new PreferencesWrapper(sharedPreferences);
    }

}
