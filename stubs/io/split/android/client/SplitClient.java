package io.split.android.client;

import android.os.Handler;
import android.os.Looper;

import io.split.android.client.events.SplitEvent;
import io.split.android.client.events.SplitEventTask;

/**
 * Stand-in for the Split feature-flag client (io.split.client:android-client). No feature-flag
 * service is reachable from here, so the client never becomes ready: every treatment is
 * "control", and a task waiting for SDK_READY_TIMED_OUT runs once the configured ready timeout
 * has passed.
 */
public class SplitClient {
    public static final String CONTROL = "control";

    private final SplitClientConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    SplitClient(SplitClientConfig config) {
        this.config = config;
    }

    public boolean isReady() {
        return false;
    }

    public String getTreatment(String split) {
        return CONTROL;
    }

    public void on(SplitEvent event, final SplitEventTask task) {
        // SDK_READY never fires here, unlike Split, whose client fires it once flags load.
        if (event != SplitEvent.SDK_READY_TIMED_OUT || config.getReady() <= 0) {
            return;
        }
        handler.postDelayed(() -> {
            if (!destroyed) {
                task.onPostExecution(this);
                task.onPostExecutionView(this);
            }
        }, config.getReady());
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
