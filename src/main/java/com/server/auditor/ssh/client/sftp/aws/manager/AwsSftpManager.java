package com.server.auditor.ssh.client.sftp.aws.manager;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;

/**
 * File manager of an S3 bucket: the session's transport holds the S3 client and the bucket.
 */
public class AwsSftpManager extends SftpManager {

    public AwsSftpManager(FileSystemSession session, long id, Connection connection) {
        super(session, id, connection);
    }

    public AmazonS3Client getS3Client() {
        return mFileSystemSession.getS3Client();
    }

    public Bucket getS3Bucket() {
        return mFileSystemSession.getS3Bucket();
    }

    @Override
    public String getBucketName() {
        Bucket bucket = getS3Bucket();
        return bucket == null ? null : bucket.getName();
    }

    @Override
    public boolean isS3Manager() {
        return true;
    }
}
