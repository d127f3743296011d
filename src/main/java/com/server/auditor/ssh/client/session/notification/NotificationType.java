package com.server.auditor.ssh.client.session.notification;

import com.server.auditor.ssh.client.R;

/**
 * What just changed in the running sessions; the summary notification shows its message as the
 * sub-text, except for NOTIFICATION_NONE, which has none.
 */
public enum NotificationType {
    /**
     * 0 is never a valid resource id, so this message must not be passed to getString; it would
     * throw.
     */
    NOTIFICATION_NONE(0),
    NOTIFICATION_START_CONNECTION(R.string.notification_start_connection),
    NOTIFICATION_CONNECTION_CLOSED(R.string.notification_connection_closed),
    NOTIFICATION_START_SFTP_SESSION(R.string.notification_start_sftp_session),
    NOTIFICATION_STOP_SFTP_SESSION(R.string.notification_stop_sftp_session),
    NOTIFICATION_START_PORT_FORWARDING(R.string.notification_start_port_forwarding),
    NOTIFICATION_STOP_PORT_FORWARDING(R.string.notification_stop_port_forwarding),
    NOTIFICATION_DESTROY_SERVICE(R.string.notification_destroy_service);

    private final int messageResId;

    NotificationType(int messageResId) {
        this.messageResId = messageResId;
    }

    /**
     * The message's string resource id, or 0 for NOTIFICATION_NONE.
     */
    public int getMessageResId() {
        return messageResId;
    }
}
