package io.split.android.client.events;

import io.split.android.client.SplitClient;

/**
 * Stand-in for the Split event task (io.split.client:android-client): the work to run when an event
 * fires, first off the view, then on it.
 */
public abstract class SplitEventTask {
    public void onPostExecution(SplitClient client) {
    }

    public void onPostExecutionView(SplitClient client) {
    }
}
