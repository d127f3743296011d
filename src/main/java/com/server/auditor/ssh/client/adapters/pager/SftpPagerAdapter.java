/*
 * Page adapter over a fragment list supplied from outside, which titles each page after the remote
 * endpoint its file-system fragment is connected to.
 */
package com.server.auditor.ssh.client.adapters.pager;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.transfer.BaseSftpManager;

import java.util.ArrayList;
import java.util.List;

public class SftpPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments = new ArrayList<>(2);

    public SftpPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * The first two pages are cast to SftpFileSystemFragment. The title is the SSH alias, or the
     * host when the alias is empty; with no SSH connection it is the session's bucket name; with
     * no session, or at later positions, it stays LOCAL.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String title = "LOCAL";
        if (position == 0 || position == 1) {
            SftpFileSystemFragment sftpFileSystemFragment = (SftpFileSystemFragment) fragments.get(position);
            BaseSftpManager manager = sftpFileSystemFragment.getSftpSession();
            if (manager != null && manager.getSshConnection() != null) {
                title = TextUtils.isEmpty(manager.getSshConnection().getAlias())
                        ? manager.getSshConnection().getHost()
                        : manager.getSshConnection().getAlias();
            } else if (manager != null){
                title = manager.getBucketName();
            }
        }
        return title;
    }
}
