/*
 * Declares how chosen keys and a region are handed to a loader that can be cancelled. Callback
 * reports load start, load finish and the loaded buckets.
 */
package com.server.auditor.ssh.client.aws.buckets;

import com.server.auditor.ssh.client.models.HostBucketWrapper;

import java.util.List;

public interface AwsImportController {

    void onCredentialsChosen(String accessKeyPlain, String secretKeyPlain, String regionName);

    void cancel();

    interface Callback {
        void onBucketsLoaded(List<? extends HostBucketWrapper> list);

        void onLoadingFinished();

        void onLoadingStarted();
    }
}
