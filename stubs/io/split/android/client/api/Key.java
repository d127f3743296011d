package io.split.android.client.api;

/**
 * Stand-in for the Split user key (io.split.client:android-client): the matching key that flags are
 * evaluated for and an optional bucketing key.
 */
public final class Key {
    private final String matchingKey;
    private final String bucketingKey;

    public Key(String matchingKey, String bucketingKey) {
        this.matchingKey = matchingKey;
        this.bucketingKey = bucketingKey;
    }

    public String matchingKey() {
        return matchingKey;
    }
}
