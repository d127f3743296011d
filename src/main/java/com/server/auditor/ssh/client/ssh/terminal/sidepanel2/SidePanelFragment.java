/*
 * Hosts one side panel at a time in its child content_frame. The SidePanelManager builds each
 * panel, and a child fragment transaction swaps it in. The manager must be set before onCreateView
 * and showPanel; without it the view is not attached and showPanel returns false.
 * ListModeController calls are forwarded to the current panel and do nothing when none is shown.
 * The tab layout is visible only while this fragment is started.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.ListModeController;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelManager;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelManager.PanelType;

public class SidePanelFragment extends Fragment implements ListModeController {

    private PanelType currentPanelType;
    private SidePanel currentFragment;
    private SidePanelManager sidePanelManager;
    private ActionBar actionBar;

    public void setSidePanelManager(SidePanelManager sidePanelManager) {
        this.sidePanelManager = sidePanelManager;
    }

    @Override
    public boolean isItemSelected(int position) {
        // False while no panel is shown.
        return currentFragment != null && currentFragment.isItemSelected(position);
    }

    @Override
    public void clearSelection() {
        if (currentFragment != null)
            currentFragment.clearSelection();
    }

    @Override
    public void selectAll() {
        if (currentFragment != null)
            currentFragment.selectAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.terminal_side_panel_layout, container, false);
        // The inflater's container is what the manager stores and later resizes on tablets.
        if (sidePanelManager != null)
            sidePanelManager.attachPanel(container, view);
        // The activity must be an AppCompatActivity; the action bar is kept for the title updates
        // in showPanel.
        actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            if (getResources().getBoolean(R.bool.isTablet))
                actionBar.setDisplayHomeAsUpEnabled(false);
        }

        getActivity().invalidateOptionsMenu();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
        super.onStop();
    }

    public void reopenCurrentPanel() {
        // Before any panel is shown, currentPanelType is null and the default type appears.
        // Otherwise a non-Sftp type with a live panel makes showPanel return false, and nothing is
        // rebuilt.
        showPanel(currentPanelType);
    }

    public boolean showPanel(PanelType panelType) {
        if (sidePanelManager == null) {
            timber.log.Timber.w("mSidePanelManager == null");
            return false;
        }

        if (panelType == null)
            panelType = sidePanelManager.getDefaultPanelType();

        // Sftp is always rebuilt, so it picks up the controller's current connection; other types
        // are kept, e.g. asking for Snippets twice returns false the second time.
        if (panelType == currentPanelType && panelType != PanelType.Sftp) {
            if (currentFragment != null)
                return false;
        }

        // createPanel returns null for a type it does not handle, and the cast and getCount
        // below would then fail.
        currentFragment = sidePanelManager.createPanel(panelType);
        currentPanelType = panelType;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The cast requires every SidePanel the manager returns to be a Fragment.
        transaction.replace(R.id.content_frame, (Fragment) currentFragment);
        // commit is asynchronous, so the new panel's view does not exist yet when the lines below
        // run.
        transaction.commit();
        sidePanelManager.updateLayoutWidth();
        getActivity().invalidateOptionsMenu();

        if (actionBar != null) {
            // getCount is used as a string resource id for the title.
            actionBar.setTitle(getString(currentFragment.getCount()));
            if (getActivity().getResources().getBoolean(R.bool.isTablet))
                actionBar.setDisplayHomeAsUpEnabled(false);
        }


        return true;
    }
}
