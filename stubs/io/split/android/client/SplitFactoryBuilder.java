package io.split.android.client;

import android.content.Context;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.TimeoutException;

import io.split.android.client.api.Key;

/**
 * Stand-in for the Split factory builder (io.split.client:android-client). It checks the SDK key
 * and user key as the real builder does and returns a factory whose client works offline.
 */
public final class SplitFactoryBuilder {
    private SplitFactoryBuilder() {
    }

    public static SplitFactory build(String sdkKey, Key key, SplitClientConfig config, Context context)
            throws IOException, InterruptedException, TimeoutException, URISyntaxException {
        if (sdkKey == null || sdkKey.trim().isEmpty()) {
            throw new IllegalArgumentException("SDK key must not be empty");
        }
        if (key == null || key.matchingKey() == null || key.matchingKey().isEmpty()) {
            throw new IllegalArgumentException("Matching key must not be empty");
        }
        return new SplitFactory(config);
    }
}
