package com.server.auditor.ssh.client.ssh.terminal;

import android.text.TextUtils;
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
 * the session's connection, or its host when it has none.
 */
public class TerminalFragmentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Parallel lists: entry i of sessionIds and entry i of connections belong to tab i. addSession
     * and removeSession change both together so they stay in step.
     */
    private final List<Integer> sessionIds = new ArrayList<>();
    private final List<Connection> connections = new ArrayList<>();
    /**
     * The fragments now instantiated, keyed by the tab position they were made for.
     * instantiateItem adds to it and destroyItem removes from it.
     */
    private final SparseArray<TerminalFragment> shown = new SparseArray<>();

    public TerminalFragmentPagerAdapter(FragmentManager fragmentManager) {
        // Only the current tab's fragment is resumed. The others stop at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Nothing stops a session id from being added twice. It then gets two tabs, but getPosition
     * only ever finds the first.
     */
    public void addSession(int sessionId, Connection connection) {
        sessionIds.add(sessionId);
        connections.add(connection);
        notifyDataSetChanged();
    }

    /** Drops the tab of a closed session. */
    public void removeSession(int sessionId) {
        // An unknown id gives -1, and then nothing changes.
        int position = getPosition(sessionId);
        if (position >= 0) {
            // position is an int, so this removes by index, not by the boxed id value.
            sessionIds.remove(position);
            connections.remove(position);
            notifyDataSetChanged();
        }
    }

    /** The tabs' fragments are made anew on a change, since the tabs after a closed one move. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    public int getSessionId(int position) {
        return sessionIds.get(position);
    }

    /** The tab of the session, or -1. */
    public int getPosition(int sessionId) {
        // The id is boxed and compared with equals, so any int value matches. With duplicates this
        // gives the first tab.
        return sessionIds.indexOf(sessionId);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The pager asks for this only when it holds no fragment for the position.
        return TerminalFragment.newInstance(sessionIds.get(position));
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TerminalFragment fragment = (TerminalFragment) super.instantiateItem(container, position);
        // Recorded under the position of this call, so getItemAt can find the fragment without the
        // fragment manager.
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
        // The tab strip still holds a closed session's tab while the pager takes the change in.
        Connection connection = position < connections.size() ? connections.get(position) : null;
        if (connection == null) {
            return "";
        }
        // A null or empty alias falls back to the host.
        return TextUtils.isEmpty(connection.getAlias()) ? connection.getHost() : connection.getAlias();
    }
}
