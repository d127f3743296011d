/*
 * Serves a fixed list of page fragments to a ViewPager. setFragments replaces the list, and pages
 * are titled "Hosts" at position 0 and "Terminals" at any other position.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class SnippetPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>(2);

    SnippetPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    void setFragments(Collection<Fragment> fragments) {
        // Clears the list before adding, so repeated calls do not pile up pages.
        this.fragments.clear();
        this.fragments.addAll(fragments);
    }


    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Hosts" : "Terminals";
    }
}
