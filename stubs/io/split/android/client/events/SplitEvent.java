package io.split.android.client.events;

/**
 * Stand-in for the Split client's events (io.split.client:android-client) that the app listens for.
 */
public enum SplitEvent {
    SDK_READY,
    SDK_READY_TIMED_OUT
}
