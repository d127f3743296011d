package com.server.auditor.ssh.client.sftp.aws.manager;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;

/**
 * File manager of an S3 bucket: the session's transport holds the S3 client and the bucket.
 */
public class AwsSftpManager extends SftpManager {

    private final String mBucketName;

    /**
     * A bucket has no connection of its own; the bucket's name stands for its host.
     */
    public AwsSftpManager(FileSystemSession session, String bucketName) {
        super(session, 0, null);
        mBucketName = bucketName;
    }

    /**
     * The client and bucket live in the file system session. Only the name is kept here, which the
     * pane header shows as its label.
     */
    public AmazonS3Client getS3Client() {
        return mFileSystemSession.getS3Client();
    }

    public Bucket getS3Bucket() {
        return mFileSystemSession.getS3Bucket();
    }

    @Override
    public String getBucketName() {
        return mBucketName;
    }

    @Override
    public boolean isS3Manager() {
        return true;
    }
}
