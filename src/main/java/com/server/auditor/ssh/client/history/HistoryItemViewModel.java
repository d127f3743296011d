package com.server.auditor.ssh.client.history;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.f0;
import androidx.lifecycle.y;

import com.server.auditor.ssh.client.models.connections.Connection;

import l.z.d.k_2;

/**
 * Holds observable display fields for one history row.
 */
public final class HistoryItemViewModel extends f0 {
    private final y<String> header;
    private final y<CharSequence> title;
    private final y<String> status;
    private final y<String> relativeDate;
    private final y<String> time;
    private final y<String> errorMessage;

    /**
     * Title, date and time come from the bundle built by HistoryUtils; missing keys fall back to
     * empty strings.
     */
    public final void populate(Context context, Connection connection) {
        k_2.b(context, "context");
        Bundle argBundle = HistoryUtils.buildHistoryArgs(context, connection);
        this.title.a(argBundle.getCharSequence("history_item_title", ""));
        y<String> statusData = this.status;
        Enum<?> statusValue;
        String connectionStatus;
        // A null connection, null status or null status text all show as unknown.
        if (connection == null || (statusValue = connection.getConnectionStatus()) == null
                || (connectionStatus = statusValue.toString()) == null) {
            connectionStatus = ConnectionStatus.unknown.toString();
        }
        statusData.a(connectionStatus);
        this.relativeDate.a(argBundle.getString("relative_date", ""));
        this.time.a(argBundle.getString("history_time", ""));
        // A null connection clears any previous error message.
        this.errorMessage.a(connection != null ? connection.getErrorMessage() : null);
    }

    public final y<CharSequence> getTitle() {
        return this.title;
    }

    public final y<String> getTime() {
        return this.time;
    }

    /**
     * Never written by populate; stays unset unless assigned elsewhere.
     */
    public final y<String> getHeader() {
        return this.header;
    }

    public final y<String> getErrorMessage() {
        return this.errorMessage;
    }

    public final y<String> getRelativeDate() {
        return this.relativeDate;
    }

    public final y<String> getStatus() {
        return this.status;
    }

    public HistoryItemViewModel() {
        this.header = new y<>();
        this.title = new y<>();
        this.status = new y<>();
        this.relativeDate = new y<>();
        this.time = new y<>();
        this.errorMessage = new y<>();
    }
}
