/*
 * Presents an S3 bucket connection as a Host, named after the bucket and carrying the connection
 * with it. It is Parcelable: the Host fields are written first and the connection after them, and
 * the Parcel constructor reads them back in that same order.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

public class HostBucketWrapper extends Host {

    private SftpFragment.S3Connection mS3Connection;

    protected HostBucketWrapper(Parcel in) {
        super(in);
        // Read after super(in) because the connection follows the Host fields in the parcel.
        mS3Connection = (SftpFragment.S3Connection) in.readParcelable(SftpFragment.S3Connection.class.getClassLoader());
    }

    public HostBucketWrapper(String connectionName) {
        // Leaves the connection null, so getS3Connection returns null for wrappers built this way.
        super(connectionName);
    }

    public SftpFragment.S3Connection getS3Connection() {
        return mS3Connection;
    }

    public HostBucketWrapper(SftpFragment.S3Connection connection) {
        // Needs a connection with a non-null bucket; the bucket name becomes the host name.
        super(connection.getBucket().getName());
        mS3Connection = connection;
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.none;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after the Host fields to match the read order in the Parcel constructor.
        dest.writeParcelable(mS3Connection, flags);
    }

    public static final Parcelable.Creator<HostBucketWrapper> CREATOR = new Parcelable.Creator<HostBucketWrapper>() {
        @Override
        public HostBucketWrapper createFromParcel(Parcel in) {
            return new HostBucketWrapper(in);
        }

        @Override
        public HostBucketWrapper[] newArray(int size) {
            return new HostBucketWrapper[size];
        }
    };
}
