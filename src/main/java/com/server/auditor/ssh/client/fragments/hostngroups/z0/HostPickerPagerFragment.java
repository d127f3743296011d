/*
 * Shows a two-page pager, with hosts first and S3 buckets second. Its tabs are bound to a
 * TabLayout found in the host activity rather than in this fragment's layout. newInstance stores
 * the host and bucket listeners in fields and leaves the arguments bundle empty, and onCreateView
 * hands them to newly built page fragments. Between onResume and onPause a page-change listener is
 * registered. Each page selection records an analytics event for the buckets page and switches
 * which page fragment contributes to the options menu.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.z0;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.aws.buckets.S3BucketsFragment;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class HostPickerPagerFragment extends Fragment implements CountProvider {
    private TabsAdapter pagerAdapter;
    private ViewPager viewPager;
    private  ViewPager.OnPageChangeListener pageChangeListener;
    private TabLayout tabLayout;
    private HostPickerFragment.HostSelectListener hostListener;
    private HostPickerFragment.BucketSelectListener bucketListener;

    // Only the fragment of the current page contributes to the options menu.
    private void updateMenuForPage(int pageIndex) {
        // Example: a pageIndex of 1 turns the menu off on the hosts page and on for the buckets
        // page. invalidateOptionsMenu then makes the activity rebuild its menu from the new flags.
        for (int index = 0; index < pagerAdapter.getCount(); index++) {
            pagerAdapter.getItem(index).setHasOptionsMenu(index == pageIndex);
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The order of this list fixes the tab order and the indexes that updateMenuForPage and the
     * analytics check rely on.
     */
    private List<Fragment> fragments = new ArrayList<>(2);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.view_pager_host_picker_fragment, container, false);
        viewPager = (ViewPager) fragment.findViewById(R.id.view_pager);

        // Cleared first so a recreated view starts with exactly two new page fragments instead of
        // adding to the old ones.
        fragments.clear();
        fragments.add(HostPickerFragment.newInstance(hostListener));
        fragments.add(S3BucketsFragment.Companion.newInstance(bucketListener));

        pagerAdapter = new TabsAdapter(getChildFragmentManager(), fragments);

        viewPager.setAdapter(pagerAdapter);

        // The activity, not this fragment's layout, must contain a TabLayout with this id.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        setHasOptionsMenu(true);

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tab strip is made visible every time the pager resumes.
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);

        // A new listener is built on every resume and the previous one is removed in onPause, so
        // at most one is attached at a time.
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int pos) {
            }

            @Override
            public void onPageSelected(int pos) {

                // Index 1 is the S3 buckets page.
                if (pos == 1) {
                    AnalyticsTracker.getInstance().trackBucketsTabSelected();
                }

                updateMenuForPage(pos);
            }
        };

        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    public static HostPickerPagerFragment newInstance(HostPickerFragment.HostSelectListener hostListener,
                                                      HostPickerFragment.BucketSelectListener bucketListener)  {
        Bundle args = new Bundle();
        HostPickerPagerFragment fragment = new HostPickerPagerFragment();
        fragment.setArguments(args);

        fragment.hostListener = hostListener;
        fragment.bucketListener = bucketListener;

        return fragment;
    }

    private static class TabsAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        public TabsAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instances from the list instead of creating fragments, so the
            // page fragments keep the listeners given to them in onCreateView.
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;

            // Index 0 is titled Hosts, and every other index is titled S3 Buckets.
            switch (position) {
                case 0:
                    title = "Hosts";
                    break;
                default:
                    title = "S3 Buckets";
            }

            return title;
        }
    }

    @Override
    public int getCount() {
        // Returns the choose_host string resource id as the CountProvider value.
        return R.string.choose_host;
    }
}
