/*
 * Maps port-forwarding rule rows and serves each row directly as an IPFRule to the forwarding
 * code. The forwarding host lives in the column forwarding_host, and both the cursor constructor
 * and toContentValues use that name for mHost. The ten-argument constructor calls the
 * seven-argument one, then sets the local id, server id and status on top. updated_at stays null
 * in both of these constructors.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * A row of port_forwarding: a "Local Rule", "Remote Rule" or "Dynamic Rule" of one host, binding
 * bound_address:local_port and forwarding to forwarding_host:remote_port.
 */
public class RuleDBModel extends SyncableModel implements IPFRule {

    private Long mHostId;
    private String mType;
    private String mBoundAddress;
    private int mLocalPort;
    private String mHost;
    private int mRemotePort;
    private String mLabel;

    public RuleDBModel(Long hostId, String type, String boundAddress, int localPort, String host,
                       int remotePort, String label) {
        mHostId = hostId;
        mType = type;
        mBoundAddress = boundAddress;
        mLocalPort = localPort;
        mHost = host;
        mRemotePort = remotePort;
        mLabel = label;
    }

    /**
     * Takes hostId as a primitive long, so a rule built here always has a host. The other
     * constructor takes a Long and accepts null. idOnServer is boxed into the inherited Long
     * field.
     */
    public RuleDBModel(long hostId, String type, String boundAddress, int localPort, String host,
                       int remotePort, long idInDatabase, long idOnServer, int status, String label) {
        this(hostId, type, boundAddress, localPort, host, remotePort, label);
        mIdInDatabase = idInDatabase;
        mIdOnServer = idOnServer;
        mStatus = status;
    }

    public RuleDBModel(Cursor cursor) {
        super(cursor);
        int hostId = cursor.getColumnIndex("host_id");
        // A NULL host_id keeps mHostId null rather than turning it into a numeric id.
        if (!cursor.isNull(hostId)) {
            mHostId = cursor.getLong(hostId);
        }
        mType = cursor.getString(cursor.getColumnIndex("type"));
        mBoundAddress = cursor.getString(cursor.getColumnIndex("bound_address"));
        mLocalPort = cursor.getInt(cursor.getColumnIndex("local_port"));
        // The forwarding target is read from forwarding_host, not from a column named host, and
        // toContentValues writes it back under the same name.
        mHost = cursor.getString(cursor.getColumnIndex("forwarding_host"));
        mRemotePort = cursor.getInt(cursor.getColumnIndex("remote_port"));
        mLabel = cursor.getString(cursor.getColumnIndex("label"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("host_id", mHostId);
        cv.put("type", mType);
        cv.put("bound_address", mBoundAddress);
        cv.put("local_port", mLocalPort);
        cv.put("forwarding_host", mHost);
        cv.put("remote_port", mRemotePort);
        cv.put("label", mLabel);
        return cv;
    }

    /**
     * The rule's local id, which also names its port forwarding session.
     */
    @Override
    public int getId() {
        // The long id is narrowed to int. An id of 5 stays 5, but an id of 2147483648 wraps to
        // -2147483648, so session names only follow the row ids while those ids fit in an int.
        return (int) mIdInDatabase;
    }

    public Long getHostId() {
        return mHostId;
    }

    public void setHostId(Long hostId) {
        mHostId = hostId;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getBoundAddress() {
        return mBoundAddress;
    }

    @Override
    public int getLocalPort() {
        return mLocalPort;
    }

    @Override
    public String getHost() {
        return mHost;
    }

    @Override
    public int getRemotePort() {
        return mRemotePort;
    }

    public String getLabel() {
        return mLabel;
    }
}
