/*
 * Hosts the terminal side panel's two pages, snippets at index 0 and history at index 1, in a
 * pager tied to the activity's tab layout. It also owns the bottom switcher that stores whether a
 * chosen command is executed. Listeners, history commands and connection type must be set before
 * onCreate, which passes the first two to the child fragments. From onCreateView until
 * onDestroyView it is registered on the event bus. Through the bus it hides the switcher during
 * action mode and re-applies tab rules when the session changes.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.pager.TerminalPagerAdapter;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.ssh.terminal.DefaultTerminalCallback;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SnippetSelectListener;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.TerminalSessionInfo;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class CommandsFragment extends Fragment implements SidePanel {

    private ScrollableViewPager viewPager;
    private TerminalHistoryFragment historyFragment;
    private TerminalSnippetsFragment snippetsFragment;
    /**
     * Guards the DefaultTerminalCallback post so it happens on the first resume of this instance
     * only.
     */
    private boolean firstResume = true;
    private View bottomSwitcher;
    private List<SidePanel> panels;
    private TabLayout tabLayout;
    private PageListener pageListener;

    private SnippetSelectListener snippetSelectListener;
    private SnippetSelectListener historySelectListener;
    private ConnectionType connectionType;
    private List<String> historyCommands;

    /**
     * Walks into the tab strip (child 0 of the TabLayout) and takes its last tab, the history page
     * given the panel order. Telnet disables that tab, locks swiping and returns to page 0, while
     * ssh re-enables both. A null or other connection type changes nothing.
     */
    private void updateTabs() {
        if(tabLayout.getChildCount() > 0) {
            ViewGroup viewGroup = (ViewGroup) tabLayout.getChildAt(0);
            // With fewer than two tabs there is no second page to toggle.
            if(viewGroup.getChildCount() > 1) {
                View view = viewGroup.getChildAt(viewGroup.getChildCount()-1);
                if (connectionType != null) {
                    switch (connectionType) {
                        case telnet:
                            view.setEnabled(false);
                            viewPager.disableScroll();
                            viewPager.setCurrentItem(0, true);
                            break;
                        case ssh:
                            view.setEnabled(true);
                            viewPager.enableScroll();
                            break;
                    }
                }
            }
        }
    }

    /**
     * On leaving action mode the switcher is not simply shown; its visibility is recomputed for
     * the current page's item count.
     */
    @Subscribe
    public void actionViewVisabilityObserver(ActionModeEvent event) {
        if (event.isActive()) {
            bottomSwitcher.setVisibility(View.GONE);
        } else {
            updateSwitcherVisibility(viewPager.getCurrentItem());
        }
    }

    @Override public boolean isItemSelected(int pos) {
        return viewPager != null && viewPager.canScrollHorizontally(pos);
    }

    /**
     * Both child fragments exist only after onCreate, so this relies on onCreate having run.
     */
    @Override public void clearSelection() {
        snippetsFragment.clearSearch();
        historyFragment.clearSelection();
    }

    @Override public void selectAll() {
        if (snippetsFragment != null) {
            snippetsFragment.selectAll();
        }
        if (historyFragment != null) {
            historyFragment.selectAll();
        }
    }

    /**
     * The children are built and given the listeners and commands from fields before
     * super.onCreate. Setters called after this point no longer reach the children.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        panels = new ArrayList<>(2);
        snippetsFragment = new TerminalSnippetsFragment();
        snippetsFragment.setSelectListener(snippetSelectListener);

        historyFragment = new TerminalHistoryFragment();
        historyFragment.setSelectListener(historySelectListener);
        historyFragment.setHistoryCommands(historyCommands);

        // Insertion order fixes the page indices used everywhere else: 0 for snippets, 1 for
        // history.
        panels.add(snippetsFragment);
        panels.add(historyFragment);

        super.onCreate(savedInstanceState);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override public void onPageScrollStateChanged(int i) {}
        @Override public void onPageScrolled(int i, float v, int i1) {}
        /**
         * Any page change drops the history selection. Moving to page 1 also clears the snippet
         * search.
         */
        @Override public void onPageSelected(int i) {
            if (historyFragment != null) {
                historyFragment.clearSelection();
            }
            updateSwitcherVisibility(i);
            if (i == 1) {
                snippetsFragment.clearSearch();
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Registration here pairs with unregister in onDestroyView, so subscriptions follow the
        // view's lifetime.
        EventBusHolder.getEventBus().register(this);

        View view = inflater.inflate(R.layout.commands_fragment, container, false);
        viewPager = (ScrollableViewPager) view.findViewById(R.id.commands_pager);
        TerminalPagerAdapter pagerAdapter = new TerminalPagerAdapter(getChildFragmentManager());
        pagerAdapter.setTabs(panels);
        viewPager.setAdapter(pagerAdapter);

        // The tab layout belongs to the activity, not this fragment's view, which is why onStart
        // and onStop toggle its visibility.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        bottomSwitcher = view.findViewById(R.id.terminal_side_panel_bottom_switcher);
        SwitchCompat execution = (SwitchCompat) view.findViewById(R.id.execution_switcher);
        final AppPreferences preferences = TermiusStorage.getInstance().getPreferences();
        // Defaults to true; SnippetsPanelFactory reads the same key to decide whether a newline
        // follows the sent script.
        boolean isCommandExecution = preferences.getBoolean("key_sidepanel_command_execute", true);
        execution.setChecked(isCommandExecution);
        execution.setOnCheckedChangeListener((compoundButton, b) ->
                preferences.edit().putBoolean("key_sidepanel_command_execute", b).apply()
        );

        // Applies a connection type that was set before the view existed.
        updateTabs();

        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().unregister(this);
    }

    @Override public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            // Posting through the pager defers the event until after the current layout pass.
            viewPager.post(() -> {
                EventBusHolder.getEventBus().post(new DefaultTerminalCallback());
            });
        }
    }

    @Override
    public int getCount() {
        return R.string.snippets_title;
    }

    /**
     * Uses the switched session's connection type, so the history tab follows the session now
     * shown.
     */
    @Subscribe
    public void onSessionSwitched(final TerminalSessionInfo info) {
        setConnectionType(info.getConnection().getType());
        updateTabs();
    }

    @Override public void onStart() {
        super.onStart();
        if (viewPager != null) {
            // A fresh listener is added on each start and removed in onStop, so restarts never
            // stack listeners.
            pageListener = new PageListener();
            viewPager.addOnPageChangeListener(pageListener);
        }
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }

    @Override public void onStop() {
        if (viewPager != null && pageListener != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
        super.onStop();
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setHistoryCommands(List<String> commands) {
        this.historyCommands = commands;
    }

    public void setSnippetSelectListener(SnippetSelectListener listener) {
        snippetSelectListener = listener;
    }

    public void setHistorySelectListener(SnippetSelectListener listener) {
        historySelectListener = listener;
    }

    /**
     * Each page shows the switcher only when its list has items.
     */
    public void updateSwitcherVisibility(int page) {
        // Page indices other than 0 and 1, or a null child, leave the switcher unchanged. Example:
        // page 1 with zero history items hides it.
        if (page == 0) {
            if(snippetsFragment != null) {
                if (snippetsFragment.getItemCount() > 0) {
                    bottomSwitcher.setVisibility(View.VISIBLE);
                } else {
                    bottomSwitcher.setVisibility(View.GONE);
                }
            }
        }

        if (page == 1) {
            if (historyFragment != null) {
                if (historyFragment.getItemCount() > 0) {
                    bottomSwitcher.setVisibility(View.VISIBLE);
                } else {
                    bottomSwitcher.setVisibility(View.GONE);
                }
            }
        }

    }
}
