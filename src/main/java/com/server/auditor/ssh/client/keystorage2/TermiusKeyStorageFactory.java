/*
 * Builds a preferences repository backed by a dedicated named shared preferences file, wrapped the
 * same way as in the default factory.
 */
package com.server.auditor.ssh.client.keystorage2;

import android.content.Context;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.PreferencesWrapper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TermiusKeyStorageFactory implements RepositoryFactory {

    static {
        new Companion(null);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public AppPreferences createRepository(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        // Unlike the default factory, this one uses the passed context. MODE_PRIVATE keeps the
        // file readable only by this app.
        SharedPreferences sharedPreferences = context.getSharedPreferences("termius_key_storage", Context.MODE_PRIVATE);
        // Throws if no preferences object came back.
        Intrinsics.checkExpressionValueIsNotNull(sharedPreferences, "context.getSharedPrefere\u2026me, Context.MODE_PRIVATE)");

        return new PreferencesWrapper(sharedPreferences);
    }

}
