/*
 * Builds one history entry from a live ActiveConnection, from a HistoryApiModel sent by the
 * server, or from a stored row, and writes it back through toContentValues. Type, status and OS
 * are stored as enum names and parsed on read, with ConnectionType.none and
 * ConnectionStatus.unknown standing in for a NULL column. In the live constructor, the connection
 * type decides which properties supply the user, port, environment and mosh settings.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.history.ConnectionStatus;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;
import com.server.auditor.ssh.client.utils.DateTimeUtils;

import java.util.Date;

/**
 * A row of last_connection (or its cache): one connection attempt, what it went to and how it
 * ended.
 */
public class LastConnectionDbModel extends SyncableModel {

    private String mTitle;
    private String mHost;
    private String mUserName;
    private Integer mPort;
    private ConnectionType mType;
    private Long mHostId;
    private String mLocalPath;
    private OsModelType mOsModelType;
    private ConnectionStatus mConnectionStatus;
    private String mErrorMessage;
    private String mCreatedAt;
    private String mEnvironmentVariables;
    private boolean mUseMosh;
    private String mMoshServerCommand;
    /**
     * Filled only by the cursor constructor and setDeviceId; the other two constructors leave it
     * null.
     */
    private Integer mDeviceId;

    /**
     * The history entry for a session that was just opened, dated now.
     */
    public LastConnectionDbModel(ActiveConnection connection) {
        mTitle = connection.getAlias();
        mHost = connection.getHost();
        mType = connection.getType();
        mHostId = connection.getHostId();
        mOsModelType = connection.getOsModelType();
        mConnectionStatus = connection.getConnectionStatus();
        mErrorMessage = connection.getErrorMessage();
        // Dated at construction and formatted by DateTimeUtils; setCreatedAt can replace it.
        mCreatedAt = DateTimeUtils.formatDateTime(new Date());
        // Telnet sessions take user and port from their telnet properties; every other type, local
        // included, takes them from the ssh properties.
        ConnectionRemoteProperties remote = mType == ConnectionType.telnet
                ? connection.getTelnetProperties() : connection.getSshProperties();
        // When the chosen properties are null, user and port stay null.
        if (remote != null) {
            mUserName = remote.getUser();
            mPort = remote.getPort();
        }
        SshProperties ssh = connection.getSshProperties();
        // Environment variables and mosh settings are copied only for non-telnet sessions, even if
        // a telnet connection also carries ssh properties.
        if (ssh != null && mType != ConnectionType.telnet) {
            mEnvironmentVariables = ssh.getEnvironmentVariables();
            mUseMosh = ssh.isUseMosh();
            mMoshServerCommand = ssh.getMoshServerCommand();
        }
        // The local shell path is copied whenever local properties exist, whatever the type.
        if (connection.getLocalProperties() != null) {
            mLocalPath = connection.getLocalProperties().getLocalPath();
        }
    }

    /**
     * An entry restored from the server's history; it belongs to no local host.
     */
    public LastConnectionDbModel(HistoryApiModel model) {
        // Copies every field the server model provides; the host id and device id stay null.
        mTitle = model.getTitle();
        mHost = model.getHost();
        mUserName = model.getUserName();
        mPort = model.getPort();
        mType = model.getType();
        mLocalPath = model.getLocalPath();
        mOsModelType = model.getOsModelType();
        mConnectionStatus = model.getConnectionStatus();
        mErrorMessage = model.getErrorMessage();
        // Keeps the server's creation time rather than the current one.
        mCreatedAt = model.getCreatedAt();
        mEnvironmentVariables = model.getEnvironmentVariables();
        mUseMosh = model.isUseMosh();
        mMoshServerCommand = model.getMoshServerCommand();
    }

    public LastConnectionDbModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mHost = cursor.getString(cursor.getColumnIndex("host"));
        mUserName = cursor.getString(cursor.getColumnIndex("username"));
        // A NULL port stays null instead of the 0 that getInt may return.
        int port = cursor.getColumnIndex("port");
        if (!cursor.isNull(port)) {
            mPort = cursor.getInt(port);
        }
        String type = cursor.getString(cursor.getColumnIndex("type"));
        // A NULL type reads as ConnectionType.none; a stored name that is no ConnectionType
        // constant makes valueOf throw IllegalArgumentException.
        mType = type != null ? ConnectionType.valueOf(type) : ConnectionType.none;
        int hostId = cursor.getColumnIndex("host_id");
        if (!cursor.isNull(hostId)) {
            mHostId = cursor.getLong(hostId);
        }
        mLocalPath = cursor.getString(cursor.getColumnIndex("local_shell_path"));
        // host_os is parsed by OsModelType.fromName, as in HostDBModel.
        mOsModelType = OsModelType.fromName(cursor.getString(cursor.getColumnIndex("host_os")));
        String status = cursor.getString(cursor.getColumnIndex("connection_status"));
        // Same rule as for the type: NULL becomes ConnectionStatus.unknown, and an unrecognized
        // name throws.
        mConnectionStatus = status != null ? ConnectionStatus.valueOf(status) : ConnectionStatus.unknown;
        mErrorMessage = cursor.getString(cursor.getColumnIndex("error_message"));
        mCreatedAt = cursor.getString(cursor.getColumnIndex("created_at"));
        mEnvironmentVariables = cursor.getString(cursor.getColumnIndex("env_variables"));
        // Only a stored 1 counts as mosh in use.
        mUseMosh = cursor.getInt(cursor.getColumnIndex("is_use_mosh")) == 1;
        mMoshServerCommand = cursor.getString(cursor.getColumnIndex("mosh_server_command"));
        int deviceId = cursor.getColumnIndex("device_id");
        if (!cursor.isNull(deviceId)) {
            mDeviceId = cursor.getInt(deviceId);
        }
    }

    @Override
    public ContentValues toContentValues() {
        // Every field is put, null ones as NULL, so updating a row with these values clears any
        // column this model left empty.
        ContentValues cv = super.toContentValues();
        cv.put("title", mTitle);
        cv.put("host", mHost);
        cv.put("username", mUserName);
        cv.put("port", mPort);
        // Enums are stored by name so that valueOf and fromName in the cursor constructor can
        // parse them back.
        cv.put("type", mType != null ? mType.name() : null);
        cv.put("host_id", mHostId);
        cv.put("local_shell_path", mLocalPath);
        cv.put("host_os", mOsModelType != null ? mOsModelType.name() : null);
        cv.put("connection_status", mConnectionStatus != null ? mConnectionStatus.name() : null);
        cv.put("error_message", mErrorMessage);
        cv.put("created_at", mCreatedAt);
        cv.put("env_variables", mEnvironmentVariables);
        cv.put("is_use_mosh", mUseMosh);
        cv.put("mosh_server_command", mMoshServerCommand);
        cv.put("device_id", mDeviceId);
        return cv;
    }

    /**
     * Exposes the base class's local row id.
     */
    public long getId() {
        return mIdInDatabase;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getHost() {
        return mHost;
    }

    public String getUserName() {
        return mUserName;
    }

    public Integer getPort() {
        return mPort;
    }

    public ConnectionType getType() {
        return mType;
    }

    public Long getHostId() {
        return mHostId;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public OsModelType getOsModelType() {
        return mOsModelType;
    }

    public ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    public String getEnvironmentVariables() {
        return mEnvironmentVariables;
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }

    public void setDeviceId(Integer deviceId) {
        mDeviceId = deviceId;
    }
}
