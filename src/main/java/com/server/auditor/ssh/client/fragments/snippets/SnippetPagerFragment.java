/*
 * Holds a ViewPager with a hosts page and a terminals page for one snippet, tied to the activity's
 * tab layout. Below it sits a bottom panel that holds an execution switch and a button view with
 * run and restore buttons. setupLayout inflates the panel views and hands the same buttons, switch
 * and selection listener to both child fragments before setting the adapter. Page changes move the
 * panel's contents: the hosts page gets the switch and both buttons, and the terminals page gets
 * only the run button.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.connections.TerminalsFragment;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

public final class SnippetPagerFragment extends Fragment implements CountProvider {

    private ViewPager pager;
    private TabLayout tabLayout;
    private LinearLayout bottomPanel;
    private View switcherView;
    private View snippetExecutorView;
    private final SnippetHostsFragment hostsFragment = new SnippetHostsFragment();
    private final TerminalsFragment terminalsFragment = new TerminalsFragment();
    private SnippetSelectionListener selectionListener;
    private PagerPageListener pageListener = new PagerPageListener();
    private BottomPanelListener dismissListener = new BottomPanelListener();


    /**
     * Added in onStart and removed in onStop, so page changes are handled only while the fragment
     * is started.
     */
    private class PagerPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        @Override
        public void onPageSelected(int i) {
            // Returning to hosts puts the switch back at the top of the panel, closes all terminal
            // sessions and rebinds the shared buttons' click listeners to the hosts fragment.
            if (i == 0) {
                bottomPanel.addView(switcherView, 0);
                bottomPanel.setVisibility(View.VISIBLE);
                terminalsFragment.disconnectAllSessions();
                hostsFragment.setButtons(
                        snippetExecutorView.findViewById(R.id.run_snippet),
                        snippetExecutorView.findViewById(R.id.restore_previous_selection)
                );
            } else {
                // Leaving hosts empties and hides the panel, drops the stored host selection and
                // gives the run button to the terminals fragment.
                hostsFragment.collapseSearchView();
                bottomPanel.removeAllViews();
                bottomPanel.setVisibility(View.GONE);
                hostsFragment.clearRestoredHosts();
                terminalsFragment.setRunButton(snippetExecutorView.findViewById(R.id.run_snippet));
            }
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }
    }

    private class BottomPanelListener implements ActionModeCallbacks {

        @Override
        public void onActionModeStart() {
            // The executor view is added only when the panel holds no view with that id, so
            // repeated action-mode starts do not add it twice.
            if (bottomPanel.findViewById(R.id.bottom_snippet_container) == null) {
                bottomPanel.setVisibility(View.VISIBLE);
                bottomPanel.addView(snippetExecutorView);
            }
        }

        @Override
        public void onDismiss() {
            // The panel is hidden only when nothing, such as the switch, is left in it.
            if (bottomPanel.getChildCount() > 0) {
                bottomPanel.removeView(snippetExecutorView);
            }
            if (bottomPanel.getChildCount() == 0) {
                bottomPanel.setVisibility(View.GONE);
            }
        }
    }

    private void bindTerminalActions() {
        terminalsFragment.setListener(dismissListener);
        terminalsFragment.setRunButton(snippetExecutorView.findViewById(R.id.run_snippet));
        // Passes the selectionListener field as it is at this moment, so setSelectionListener must
        // be called before onCreateView for the children to receive it.
        terminalsFragment.setCallback(selectionListener);
    }

    private void bindHostsActions() {
        hostsFragment.setActionModeListener(dismissListener);
        hostsFragment.setExecutionSwitch(switcherView.findViewById(R.id.execution_switcher));
        hostsFragment.setButtons(
                snippetExecutorView.findViewById(R.id.run_snippet),
                snippetExecutorView.findViewById(R.id.restore_previous_selection)
        );
        hostsFragment.setSelectionListener(selectionListener);
    }

    private void setupTabs() {
        // The tab layout belongs to the activity, not to this fragment's view.
        tabLayout = getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.view_pager_fragment, container, false);
        setupLayout(view, inflater);
        setupTabs();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        tabLayout.setVisibility(View.VISIBLE);
        // Every start resets to the hosts page. The listener is added first, so a reset from the
        // terminals page fires onPageSelected, which puts the hosts page's panel back.
        pager.addOnPageChangeListener(pageListener);
        pager.setCurrentItem(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes what onStart did to the tabs and the pager.
        tabLayout.setVisibility(View.GONE);
        pager.removeOnPageChangeListener(pageListener);
    }

    private void setupLayout(View rootView, LayoutInflater inflater) {
        bottomPanel = rootView.findViewById(R.id.container_bottom_panel);
        // Both views are inflated with the panel as parent for layout parameters but are not
        // attached. Only the switch is added here; the executor view is added by
        // onActionModeStart.
        switcherView = inflater.inflate(R.layout.switch_executor_layout, bottomPanel, false);
        snippetExecutorView = inflater.inflate(R.layout.button_snippet_executor_layout, bottomPanel, false);
        bottomPanel.addView(switcherView);
        // Binding runs before the adapter is set, so the hosts fragment already has its buttons
        // when its onCreateView reads restoreButton's parent.
        bindTerminalActions();
        bindHostsActions();
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(hostsFragment);
        fragments.add(terminalsFragment);
        pager = rootView.findViewById(R.id.view_pager);
        final SnippetPagerAdapter pagerAdapter = new SnippetPagerAdapter(getChildFragmentManager());
        pagerAdapter.setFragments(fragments);
        pager.setAdapter(pagerAdapter);
    }

    public void setSnippetItem(SnippetItem snippetItem) {
        // Both pages receive the same item; the hosts fragment reads it in onCreateView,
        // selectRunningHosts and onPrepareActionMode.
        terminalsFragment.setSnippetItem(snippetItem);
        hostsFragment.setSnippetItem(snippetItem);

    }

    public void setSelectionListener(SnippetSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public int getCount() {
        // Returns a string resource id, not a count of items.
        return R.string.choose_target;
    }

    /**
     * The ids are host ids narrowed to int. The hosts fragment calls only onHostsSelectedAndClose.
     */
    public interface SnippetSelectionListener {

        void onHostsSelected(ArrayList<Integer> ids);

        void onHostsSelectedAndClose(boolean executeAndClose, ArrayList<Integer> ids);
    }
}
