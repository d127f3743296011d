/*
 * Exposes one history row's display fields as LiveData for observers to render. populate takes the
 * title, relative date and time from the bundle HistoryUtils builds for the connection, and the
 * status and error message from the connection itself. Each value goes out through postValue, so
 * populate may run off the main thread and observers receive the values on a later main-thread
 * pass.
 */
package com.server.auditor.ssh.client.history;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.models.connections.Connection;

import kotlin.jvm.internal.Intrinsics;

public final class HistoryItemViewModel extends ViewModel {
    private final MutableLiveData<String> header;
    private final MutableLiveData<CharSequence> title;
    private final MutableLiveData<String> status;
    private final MutableLiveData<String> relativeDate;
    private final MutableLiveData<String> time;
    private final MutableLiveData<String> errorMessage;

    public final void populate(Context context, Connection connection) {
        // Rejects a null context up front; the connection itself may be null and is still passed
        // to buildHistoryArgs.
        Intrinsics.checkParameterIsNotNull(context, "context");
        Bundle argBundle = HistoryUtils.buildHistoryArgs(context, connection);
        // A missing bundle key falls back to an empty string rather than null, and the same holds
        // for the date and time keys below.
        this.title.postValue(argBundle.getCharSequence("history_item_title", ""));
        MutableLiveData<String> statusData = this.status;
        Enum<?> statusValue;
        String connectionStatus;
        // Falls back to unknown when there is no connection, no status, or a status whose text is
        // null; otherwise it posts the status text, such as failed.
        if (connection == null || (statusValue = connection.getConnectionStatus()) == null
                || (connectionStatus = statusValue.toString()) == null) {
            connectionStatus = ConnectionStatus.unknown.toString();
        }
        statusData.postValue(connectionStatus);
        this.relativeDate.postValue(argBundle.getString("relative_date", ""));
        this.time.postValue(argBundle.getString("history_time", ""));
        // Posts null when no connection is given, which replaces any earlier error message.
        this.errorMessage.postValue(connection != null ? connection.getErrorMessage() : null);
    }

    public final MutableLiveData<CharSequence> getTitle() {
        return this.title;
    }

    public final MutableLiveData<String> getTime() {
        return this.time;
    }

    public final MutableLiveData<String> getHeader() {
        return this.header;
    }

    public final MutableLiveData<String> getErrorMessage() {
        return this.errorMessage;
    }

    public final MutableLiveData<String> getRelativeDate() {
        return this.relativeDate;
    }

    public final MutableLiveData<String> getStatus() {
        return this.status;
    }

    public HistoryItemViewModel() {
        this.header = new MutableLiveData<>();
        this.title = new MutableLiveData<>();
        this.status = new MutableLiveData<>();
        this.relativeDate = new MutableLiveData<>();
        this.time = new MutableLiveData<>();
        this.errorMessage = new MutableLiveData<>();
    }
}
