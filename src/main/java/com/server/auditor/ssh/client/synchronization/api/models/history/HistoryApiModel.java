/*
 * Builds the JSON form of one local connection history entry. The constructor copies each field
 * from a LastConnectionDbModel and stamps version code 1, and the getters read those copies back.
 * Gson writes each field under its SerializedName key, and enum fields such as type, OS and status
 * are written as their constant names unless those enums map them otherwise. The copy is taken
 * once, so later changes to the database model do not reach an instance already built.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.history.ConnectionStatus;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

/**
 * One history entry as it goes to the server, as JSON inside the encrypted command (version 1).
 */
public class HistoryApiModel extends ApiVersionedModel {

    @SerializedName("title")
    private String mTitle;

    @SerializedName("host")
    private String mHost;

    @SerializedName("username")
    private String mUserName;

    /**
     * Boxed, so an entry without a port keeps null here rather than 0.
     */
    @SerializedName("port")
    private Integer mPort;

    @SerializedName("type")
    private ConnectionType mType;

    @SerializedName("local_path")
    private String mLocalPath;

    @SerializedName("os_name")
    private OsModelType mOsModelType;

    @SerializedName("status")
    private ConnectionStatus mConnectionStatus;

    @SerializedName("error_message")
    private String mErrorMessage;

    /**
     * Copied as the model's raw string; no date formatting happens here.
     */
    @SerializedName("created_at")
    private String mCreatedAt;

    @SerializedName("env_variables")
    private String mEnvironmentVariables;

    @SerializedName("use_mosh")
    private boolean mUseMosh;

    @SerializedName("mosh_server_command")
    private String mMoshServerCommand;

    /**
     * Reads only getters of the database model, in field order. A null model throws
     * NullPointerException on the first call.
     */
    public HistoryApiModel(LastConnectionDbModel model) {
        // Field inherited from ApiVersionedModel; 1 tags the layout of keys this class writes.
        mVersionCode = 1;
        mTitle = model.getTitle();
        mHost = model.getHost();
        mUserName = model.getUserName();
        mPort = model.getPort();
        mType = model.getType();
        mLocalPath = model.getLocalPath();
        mOsModelType = model.getOsModelType();
        mConnectionStatus = model.getConnectionStatus();
        mErrorMessage = model.getErrorMessage();
        mCreatedAt = model.getCreatedAt();
        mEnvironmentVariables = model.getEnvironmentVariables();
        mUseMosh = model.isUseMosh();
        mMoshServerCommand = model.getMoshServerCommand();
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

    public String getEnvironmentVariables() {
        return mEnvironmentVariables;
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }
}
