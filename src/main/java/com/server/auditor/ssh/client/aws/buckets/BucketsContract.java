/*
 * Defines the bucket-list presenter's operations and the view callbacks it drives: progress on and
 * off, an empty state, and a list of bucket wrappers.
 */
package com.server.auditor.ssh.client.aws.buckets;

import com.server.auditor.ssh.client.models.HostBucketWrapper;

import java.util.List;

public interface BucketsContract {

    interface BucketsView {
        void showProgress();
        void hideProgress();
        void showEmptyState();
        void showBuckets(List<? extends HostBucketWrapper> wrappers);
    }

    void attachView(BucketsView view);
    void reload();
    void loadBuckets(String accessKey, String secretKey, String regionName);

}
