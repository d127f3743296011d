package io.split.android.client;

/**
 * Stand-in for the Split client configuration (io.split.client:android-client). Only the ready
 * timeout changes what the offline client does; the refresh rate and connection timeout concern a
 * feature-flag service that is not reachable from here.
 */
public class SplitClientConfig {
    private final int ready;

    private SplitClientConfig(int ready) {
        this.ready = ready;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getReady() {
        return ready;
    }

    public static final class Builder {
        private int ready = -1;

        /**
         * Ignored here; Split uses it as the flag refresh period.
         */
        public Builder featuresRefreshRate(int seconds) {
            return this;
        }

        public Builder ready(int milliseconds) {
            ready = milliseconds;
            return this;
        }

        public Builder connectionTimeout(int milliseconds) {
            return this;
        }

        public SplitClientConfig build() {
            return new SplitClientConfig(ready);
        }
    }
}
