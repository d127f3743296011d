/*
 * Drives a BucketsView from the results of an AwsImportController that it creates with itself as
 * the callback. loadBuckets stores the credentials and region and asks the controller for buckets,
 * and reload repeats that request with the stored values. The controller reports back through
 * onLoadingStarted, onBucketsLoaded and onLoadingFinished. As a ViewModel it keeps the stored
 * values across view recreation, and onCleared cancels the controller.
 */
package com.server.auditor.ssh.client.aws.buckets;

import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.models.HostBucketWrapper;

import java.util.List;

public final class BucketsPresenter extends ViewModel implements BucketsContract, AwsImportController.Callback {

    private final AwsImportController model;
    /**
     * Must be set through attachView before any controller callback arrives, since every callback
     * uses it without a null check.
     */
    private BucketsView view;
    private String accessKey;
    private String secretKey;
    private String regionName;

    public BucketsPresenter() {
        model = new AwsS3BucketsInteractorImpl(this);
    }

    private void requestBuckets(String accessKey, String secretKey, String regionName) {
        model.onCredentialsChosen(accessKey, secretKey, regionName);
    }

    @Override
    public void onBucketsLoaded(List<? extends HostBucketWrapper> wrappers) {
        if (wrappers.isEmpty()) {
            view.showEmptyState();
        } else {
            view.showBuckets(wrappers);
        }
    }

    @Override
    public void reload() {
        String accessKey = this.accessKey;
        String secretKey = this.secretKey;
        String regionName = this.regionName;
        // Does nothing until loadBuckets has stored all three values.
        if (accessKey != null && secretKey != null && regionName != null) {
            requestBuckets(accessKey, secretKey, regionName);
        }
    }

    @Override
    public void onLoadingStarted() {
        view.showProgress();
        // Both are requested at load start; an empty result later keeps the empty state, and a
        // non-empty one is passed to showBuckets.
        view.showEmptyState();
    }

    @Override
    public void onLoadingFinished() {
        view.hideProgress();
    }

    @Override
    protected void onCleared() {
        model.cancel();
        super.onCleared();
    }

    @Override
    public void attachView(BucketsView view) {
        this.view = view;
    }

    @Override
    public void loadBuckets(String accessKey, String secretKey, String regionName) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.regionName = regionName;
        requestBuckets(accessKey, secretKey, regionName);
    }
}
