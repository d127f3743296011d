/*
 * Each time a subclass fragment builds its view, resets the hosting activity's shared floating
 * action controls. The menu is emptied and hidden, and the single button gets the add icon, is
 * hidden and is enabled. Subclasses then reconfigure both through the protected fields.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;

abstract public class BaseFabFragment extends Fragment {
    protected FloatingActionMenu fabMenu;
    protected FloatingActionButton fab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the view exists and looks views up through getActivity(), so the fragment
        // must already be attached to an activity.
        setupFabs();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public FloatingActionButton getFab() {
        return fab;
    }

    protected void setupFabs() {
        fabMenu = getActivity().findViewById(R.id.floating_action_menu);
        if(fabMenu != null) {
            fabMenu.removeAllMenuButtons();
            fabMenu.hideMenuButton(false);
        }

        fab = getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);
        }
    }
}
