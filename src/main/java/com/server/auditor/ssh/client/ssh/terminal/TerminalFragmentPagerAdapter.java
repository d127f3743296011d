package com.server.auditor.ssh.client.ssh.terminal;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * The terminal tabs: one TerminalFragment for each open terminal session, titled with the alias of
 * the session's connection.
 */
public class TerminalFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Integer> sessionIds = new ArrayList<>();
    private final List<Connection> connections = new ArrayList<>();
    private final SparseArray<TerminalFragment> shown = new SparseArray<>();

    public TerminalFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addSession(int sessionId, Connection connection) {
        sessionIds.add(sessionId);
        connections.add(connection);
        notifyDataSetChanged();
    }

    public int getSessionId(int position) {
        return sessionIds.get(position);
    }

    /** The tab of the session, or -1. */
    public int getPosition(int sessionId) {
        return sessionIds.indexOf(sessionId);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return TerminalFragment.newInstance(sessionIds.get(position));
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TerminalFragment fragment = (TerminalFragment) super.instantiateItem(container, position);
        shown.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        shown.remove(position);
        super.destroyItem(container, position, object);
    }

    /** The fragment of a tab that is on screen or beside it, else null. */
    @Nullable
    public TerminalFragment getItemAt(int position) {
        return shown.get(position);
    }

    @Override
    public int getCount() {
        return sessionIds.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Connection connection = connections.get(position);
        return connection == null || connection.getAlias() == null ? "" : connection.getAlias();
    }
}
