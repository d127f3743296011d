/*
 * Two helpers that report whether the runtime class of an object carries a given encryption
 * annotation among its declared annotations. Both reject a null argument through Kotlin's not-null
 * check.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.encryption.EncryptedWithFallback;

import java.lang.annotation.Annotation;

import kotlin.jvm.internal.Intrinsics;

public final class SshConfigBaseKt {

    /**
     * Returns true at the first declared annotation that is an Encrypted. An empty annotation
     * array gives false.
     */
    public static final boolean isCryptField(Object instance) {
        Intrinsics.checkNotNullParameter(instance, "$this$isCryptField");
        Annotation[] declaredAnnotations = instance.getClass().getDeclaredAnnotations();
        Intrinsics.checkNotNullExpressionValue(declaredAnnotations, "this::class.java.declaredAnnotations");

        for (Annotation annotation : declaredAnnotations) {
            if (annotation instanceof Encrypted) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the same scan as isCryptField but looks for EncryptedWithFallback instead.
     */
    public static final boolean isCryptable(Object instance) {
        Intrinsics.checkNotNullParameter(instance, "$this$isCryptable");
        Annotation[] declaredAnnotations = instance.getClass().getDeclaredAnnotations();
        Intrinsics.checkNotNullExpressionValue(declaredAnnotations, "this::class.java.declaredAnnotations");

        for (Annotation annotation : declaredAnnotations) {
            if (annotation instanceof EncryptedWithFallback) {
                return true;
            }
        }

        return false;
    }
}
