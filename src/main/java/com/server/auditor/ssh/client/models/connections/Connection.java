package com.server.auditor.ssh.client.models.connections;

import android.os.Parcelable;

import com.server.auditor.ssh.client.history.ConnectionStatus;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.net.URI;

/**
 * Something a session can be opened to: a stored host, a history entry or a running session.
 * Passed between screens in bundles, so every implementation is Parcelable.
 */
public interface Connection extends Parcelable {

    long getId();

    /**
     * The local id of the stored host behind this connection, or null when there is none.
     */
    Long getHostId();

    String getAlias();

    void setAlias(String alias);

    String getHost();

    /**
     * This may be null. Host.getReadableHostname then falls back to the bare address.
     */
    URI getUri();

    ConnectionType getType();

    /**
     * Fixes the type a session uses, whatever settings the connection holds.
     */
    void setType(ConnectionType type);

    /**
     * Replaces the settings of one type; null removes them.
     */
    void setConfig(ConnectionType type, ConnectionProperties config);

    HostType getHostType();

    OsModelType getOsModelType();

    SshProperties getSshProperties();

    /**
     * Never null: an empty set of properties when the connection has no ssh settings.
     */
    SshProperties getSafeSshProperties();

    /**
     * Like getSafeSshProperties, but an empty set is kept on the connection.
     */
    SshProperties getOrCreateSshPropertiesIfNotExist();

    TelnetProperties getTelnetProperties();

    TelnetProperties getSafeTelnetProperties();

    LocalProperties getLocalProperties();

    String getColorScheme();

    /**
     * Sets the colour scheme of the settings the session type uses, when there are any.
     */
    void setColorScheme(String colorScheme);

    /**
     * Boxed, like the other terminal settings, so that null can stand for a value not set on this
     * connection.
     */
    Integer getFontSize();

    String getCharset();

    /**
     * Boxed as well, so that null means no backspace choice is set here.
     */
    Boolean getBackspaceType();

    String getCreatedAt();

    ConnectionStatus getConnectionStatus();

    String getErrorMessage();

    void setSftpCommand(String command);

    void setSftpEdit(boolean sftpEdit);

    void setQuickSftpEdit(boolean quickSftpEdit);

    /**
     * A deep copy, so changes to the copy's properties leave this connection as it was.
     */
    Connection cloneConnection();
}
