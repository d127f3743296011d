package io.split.android.client;

/**
 * Stand-in for the Split factory (io.split.client:android-client): it hands out the one offline
 * client built for its configuration.
 */
public class SplitFactory {
    private final SplitClient client;

    SplitFactory(SplitClientConfig config) {
        client = new SplitClient(config);
    }

    public SplitClient client() {
        return client;
    }
}
