/*
 * Page adapter whose pages are side panels, each also used as a Fragment.
 */
package com.server.auditor.ssh.client.adapters.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanel;

import java.util.ArrayList;
import java.util.List;

public class TerminalPagerAdapter extends FragmentStatePagerAdapter {

    private List<SidePanel> tabs = new ArrayList<>(2);

    public TerminalPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The panel's getCount value is passed as a string resource id, so it must name a string in
     * the app resources.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return TermiusApplication.getTermiusAppContext().getResources().getString(tabs.get(position).getCount());
    }

    public void setTabs(List<SidePanel> tabs) {
        this.tabs = tabs;
    }

    /**
     * Each SidePanel is cast to Fragment, so every panel in the list has to be one.
     */
    @Override
    public Fragment getItem(int position) {
        return (Fragment) tabs.get(position);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
}
