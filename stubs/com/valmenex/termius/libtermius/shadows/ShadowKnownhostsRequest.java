package com.valmenex.termius.libtermius.shadows;

import com.valmenex.termius.libtermius.KnownhostAlias;
import com.valmenex.termius.libtermius.KnownhostsRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the native SSH core's KnownhostsRequest (libtermius, not available here): the
 * server key that ShadowSshClient checked, and the answer that connecting waits for.
 */
@Implements(value = KnownhostsRequest.class, isInAndroidSdk = false)
public class ShadowKnownhostsRequest {
    final CompletableFuture<Boolean> answer = new CompletableFuture<>();
    int checkResult;
    String fingerprint;
    String keyType;
    String publicKey;
    KnownhostAlias alias;

    @Implementation
    protected void cancel() {
        answer.complete(false);
    }

    @Implementation
    protected void resolve() {
        answer.complete(true);
    }

    @Implementation
    protected int getCheckResult() {
        return checkResult;
    }

    @Implementation
    protected String getFingerprint() {
        return fingerprint;
    }

    @Implementation
    protected String getKeyType() {
        return keyType;
    }

    @Implementation
    protected KnownhostAlias getKnownhostAlias() {
        return alias;
    }

    @Implementation
    protected String getPublicKey() {
        return publicKey;
    }
}
