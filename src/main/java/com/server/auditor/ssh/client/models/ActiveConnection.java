package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection with a running (or starting) session; its id is the session id, and its host id
 * the stored host it was opened from.
 */
public class ActiveConnection extends BaseConnection {

    public static final Parcelable.Creator<ActiveConnection> CREATOR = new Parcelable.Creator<ActiveConnection>() {
        @Override
        public ActiveConnection createFromParcel(Parcel in) {
            return new ActiveConnection(in);
        }

        @Override
        public ActiveConnection[] newArray(int size) {
            return new ActiveConnection[size];
        }
    };

    private List<String> mHistoryCommands = new ArrayList<>();

    /**
     * Only the address is set; with no settings and no explicit type, getType gives none.
     */
    public ActiveConnection(String host) {
        mHost = host;
    }

    public ActiveConnection(Connection connection) {
        super(connection);
        if (connection instanceof ActiveConnection) {
            // The history list is shared with the source, not copied, so adding to one shows in
            // both.
            mHistoryCommands = ((ActiveConnection) connection).mHistoryCommands;
        }
    }

    protected ActiveConnection(Parcel in) {
        super(in);
        // Read after the base fields, into the list made at construction, in the order
        // writeToParcel writes them.
        in.readStringList(mHistoryCommands);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after the base fields; the Parcel constructor reads in this order.
        dest.writeStringList(mHistoryCommands);
    }

    /**
     * The Integer is unboxed into the long id, so it must not be null.
     */
    public void setId(Integer id) {
        mId = id;
    }

    /**
     * Commands typed in the session, as the shell reported them.
     */
    public List<String> getHistoryCommands() {
        return mHistoryCommands;
    }

    public void setHistoryCommands(List<String> historyCommands) {
        mHistoryCommands = historyCommands;
    }
}
