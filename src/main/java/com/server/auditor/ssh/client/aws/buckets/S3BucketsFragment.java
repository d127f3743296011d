/*
 * Hosts AmazonBucketsFragment as a child fragment in its own container and passes along the
 * bucket-selection listener it was built with. The listener arrives only through
 * Companion.newInstance and is kept in a field, not in the arguments. onCreate makes sure the
 * activity-scoped AwsImportViewModel exists, and onDestroy cancels the supervisor job tied to this
 * fragment.
 */
package com.server.auditor.ssh.client.aws.buckets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.z0.HostPickerFragment;

import java.util.HashMap;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.SupervisorKt;

public final class S3BucketsFragment extends Fragment {

    public static final Companion Companion = new Companion();
    private HostPickerFragment.BucketSelectListener onBucketChosenListener;
    private final CompletableJob job = SupervisorKt.SupervisorJob(null);
    private HashMap cachedViews;

    public static final class Companion {
        private Companion() {
        }

        public final S3BucketsFragment newInstance(HostPickerFragment.BucketSelectListener bucketSelectListener) {
            S3BucketsFragment fragment = new S3BucketsFragment();
            fragment.onBucketChosenListener = bucketSelectListener;
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.s3_buckets_fragment, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        loadBucketsFragment();
    }

    /**
     * Runs from onViewCreated, once the container exists. replace swaps out any child already in
     * R.id.container rather than adding a second one. An exception while committing is only
     * logged, which leaves the container empty.
     */
    private final void loadBucketsFragment() {
        try {
            FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
            beginTransaction.replace(R.id.container, AmazonBucketsFragment.factory.newInstance(this.onBucketChosenListener));
            beginTransaction.commit();
        } catch (Exception e) {
            timber.log.Timber.d(e);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Obtains the activity-scoped view model shared with the import screens
            ViewModelProviders.of(activity).get(AwsImportViewModel.class);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCachedViews();
    }

    /**
     * Empties the view cache when one exists. It is called from onDestroyView so no views are held
     * after the view is gone.
     */
    public void clearCachedViews() {
        HashMap hashMap = this.cachedViews;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroy() {
        // The job is cancelled before super.onDestroy, with no cause given.
        this.job.cancel(null);
        super.onDestroy();
    }
}
