package com.server.auditor.ssh.client.synchronization;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Values shared by the sync code and the screens that show its state.
 */
public class SyncConstants {

    /**
     * How the time of the last finished sync is stored ("last_sync_datetime") and, when it is
     * today, shown.
     */
    public static class LastSyncTime {
        /**
         * Locale.ENGLISH keeps the stored text and its digits the same whatever the device
         * language.
         */
        public static final SimpleDateFormat sLastSyncFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        /**
         * Shows hours and minutes only, since the day is known to be today.
         */
        public static final SimpleDateFormat sLastSyncFomratToday =
                new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    }
}
