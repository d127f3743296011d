package analytics.tracking.core.manager;

import android.os.Bundle;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

/**
 * Reports items and actions that the sync and key screens hand in to the analytics tracker. Only
 * the kind of item is reported, never its content.
 */
public final class TrackingManager {

    private TrackingManager() {
    }

    public static void track(Object item) {
        Bundle params = new Bundle();
        params.putString("item_type", item == null ? "null" : item.getClass().getSimpleName());
        AnalyticsTracker.getInstance().track("item_tracked", params);
    }

    public static void trackKeyOpened(SshKeyDBModel key) {
        AnalyticsTracker.getInstance().track("key_opened", new Bundle());
    }

    /**
     * Returns the value, or throws NullPointerException when it is null.
     */
    public static <T> T requireNonNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
