/*
 * Turns a Connection or S3 credentials into a BaseSftpManager and hands it to an
 * SftpConnectionListener. S3 and local sessions are built directly over a file-system transport.
 * SSH and telnet connections reuse a connected session from SessionManager or ask it to open a new
 * one. The listener is called on the calling thread for S3 and for an already-connected session.
 * Local sessions and newly opened connections reach it through the activity's UI thread.
 */
package com.server.auditor.ssh.client.transfer;

import android.app.Activity;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.termius.libtermius.wrappers.LocalFileSystemSessionTransport;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.aws.buckets.AwsCredentialsHelper;
import com.server.auditor.ssh.client.session2.SessionListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.sftp.aws.manager.AwsSftpManager;
import com.server.auditor.ssh.client.utils.LocalUriHolder;

import app.storage.s3.AwsS3FileSystemSessionTransport;
import app.terminal.session.TerminalSession;
import app.terminal.session.base.BaseSession;

import java.net.URI;

import logging.core.Logger;

public class SftpConnector {

    /**
     * Resolved once when the class loads; its host feeds localConnection.
     */
    final public static URI localUri = LocalUriHolder.getLocalUri();

    /**
     * Shared Connection for the device itself, built with the string Local and /system/bin/sh as
     * its local shell.
     */
    final public static Connection localConnection = new Host(
            localUri.getHost(),
            "Local",
            new LocalProperties("/system/bin/sh")
    );

    /**
     * Terminal session looked up by the latest connectSftp call and overwritten on each call.
     */
    private TerminalSession terminalSession;
    private Activity activity;

    public SftpConnector(Activity activity) {
        Logger.debug("create new SFTP manager");
        this.activity = activity;
        // The activity is required because it posts listener callbacks to the UI thread and
        // supplies the error string resource.
        if (this.activity == null) {
            throw new NullPointerException();
        }
    }

    public void connectS3(final BasicAWSCredentials credentials, final Bucket bucket,
                          final String regionId, final SftpConnectionListener listener) {
        // An empty access key or secret key reports a generic error and builds no client.
        if (TextUtils.isEmpty(credentials.getAWSAccessKeyId())
                || TextUtils.isEmpty(credentials.getAWSSecretKey())) {
            listener.onError("Sorry, connection failed");
        } else {
            Region region = Region.getRegion(regionId);
            // An id with no matching region falls back to the SDK's default region.
            if (region == null) {
                region = Region.getRegion(Regions.DEFAULT_REGION);
            }

            final AmazonS3Client client = new AmazonS3Client(credentials, region);
            // A system property can point the client at another endpoint; without it the region's
            // endpoint is kept.
            String endpoint = System.getProperty(AwsCredentialsHelper.S3_ENDPOINT_PROPERTY);
            if (endpoint != null) {
                client.setEndpoint(endpoint);
            }

            FileSystemSession session = createS3Session(client, bucket);

            // The manager is given the bucket name alongside the session.
            AwsSftpManager bucketSftpManager = new AwsSftpManager(session, bucket.getName());
            listener.onConnected(bucketSftpManager);
        }
    }

    /**
     * Arguments are checked before the switch. The ssh, both_ssh_telnet and telnet types share the
     * SFTP path and local gets an on-device session. Any other type calls nothing on the listener.
     */
    public void connect(final Connection connection, long terminalId, final SftpConnectionListener listener) {
        if (connection == null) {
            throw new IllegalArgumentException("URI cannot be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("SftpConnectionListener cannot be null");
        }
        switch (connection.getType()) {
            case ssh:
            case both_ssh_telnet:
            case telnet: {
                connectSftp(listener, connection, terminalId);
                break;
            }
            case local: {
                // Built and reported on the UI thread, with the connection's own id used as the
                // manager id.
                activity.runOnUiThread(() -> {
                    FileSystemSession localSession = createLocalSession();
                    SftpManager manager = new SftpManager(
                            localSession,
                            connection.getId(),
                            connection
                    );
                    listener.onConnected(manager);
                });
            }
        }
    }

    private FileSystemSession createLocalSession() {
        LocalFileSystemSessionTransport localTransport = new LocalFileSystemSessionTransport();
        return new FileSystemSession(localTransport);
    }

    private FileSystemSession createS3Session(AmazonS3Client client, Bucket bucket) {
        AwsS3FileSystemSessionTransport transport = new AwsS3FileSystemSessionTransport(
                client,
                bucket
        );
        return new FileSystemSession(transport);
    }

    private void connectSftp(final SftpConnectionListener listener, final Connection connection,
                             long terminalId) {
        // Look up a cached SFTP session stored under the connection id.
        final FileSystemSession session = SessionManager.getInstance().getLibTermiusSftpSession((int) connection.getId()); // Bug with big index

        try {
            // Cleared first so that a failed lookup leaves null instead of the previous terminal's
            // session.
            terminalSession = null;
            terminalSession = SessionManager.getInstance().getTerminalSession((int) terminalId); // Bug with big index
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A live session is reused and reported at once, on the calling thread.
        if (session != null && session.isConnected()) {
            SftpManager manager = new SftpManager(
                    session, connection.getId(), connection, terminalSession
            );
            listener.onConnected(manager);
        } else {
            // Otherwise SessionManager opens a new session, and the success and failure callbacks
            // post their results to the UI thread.
            SessionManager.getInstance().connectSftpSession(connection, (int) connection.getId(), new SessionListener() { // Bug with big index
                @Override
                public void onSessionConnected(BaseSession session) {
                    // Reads the terminalSession field when the callback runs, so it uses whatever
                    // the most recent connectSftp call stored.
                    final SftpManager manager = new SftpManager(
                            (FileSystemSession) session,
                            connection.getId(), connection,
                            terminalSession
                    );
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnected(manager);
                        }
                    });
                }

                @Override
                public void onSessionConnectFailed(int code) {
                    activity.runOnUiThread(() -> {
                        // Code -103 gets its own message; every other failure code shows the
                        // localized connection-failed string.
                        if (code == -103) {
                            listener.onError("Software caused connection abort");
                        } else {
                            listener.onError(activity.getString(R.string.toast_wireless_connecint_failed));
                        }
                    });
                }

                @Override
                public void onSessionDisconnected(BaseSession session) {
                    // Unlike the other two callbacks, this one calls the listener directly on the
                    // thread that reports the disconnect.
                    listener.onDisconnected();
                }
            });
        }
    }
}
