/*
 * Lets the user pick open terminal sessions as targets for a snippet. Tapping a row starts an
 * action mode and toggles that row. The mode title and the run button label follow the selection
 * count, and the button switcher moves to the run button when the mode opens. Pressing run marks
 * the snippet for execution, collects the connection ids of the selected rows and passes them to
 * the selection callback. The snippet, callback, action-mode listener and run button come only
 * through setters and must be set before the user interacts.
 */
package com.server.auditor.ssh.client.connections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.fragments.snippets.ActionModeCallbacks;
import com.server.auditor.ssh.client.fragments.snippets.SnippetPagerFragment;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.ui.BooleanFlag;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class TerminalsFragment extends ConnectionsFragment {

    private SnippetPagerFragment.SnippetSelectionListener callback;
    private SnippetItem snippetItem;
    private ActionModeCallbacks listener;
    private Button runButton;
    private ViewSwitcher buttonsSwitcher;

    private void onSetupComplete() {
        // Marks the snippet as executing, so SnippetExecutionFragment's open-connections path
        // submits the script with a trailing newline.
        snippetItem.setExecute(true);

        List<ConnectionsAdapter.ConnectionItem> items = this.items;

        ArrayList<Integer> hostIds = new ArrayList<>();
        // Adapter positions index into this fragment's items; rows without a connection are
        // skipped, and ids are narrowed to int.
        for (Integer index : adapter.getSelectedPositions()) {
            BaseConnection connection = items.get(index).connection;
            if (connection != null) {
                hostIds.add((int) connection.getId());
            }
        }

        callback.onHostsSelected(hostIds);
        // Ends the selection mode after the ids have been handed over.
        selectionHelper.finish();
    }

    @Override
    public int getMenuResId() {
        return 0;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Every action item ends the mode and pops this fragment off the back stack.
        mode.finish();
        getActivity().getSupportFragmentManager().popBackStack();

        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Moves the switcher to the run button only if it is the hidden child, so this does
        // nothing on a second call.
        if (buttonsSwitcher != null && buttonsSwitcher.getNextView() == runButton) {
            buttonsSwitcher.showNext();
        }
        listener.onActionModeStart();

        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Assumes the base menu contains this item; a null result would throw here.
        menu.findItem(R.id.close_all_connections).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBusHolder.getEventBus().post(new BooleanFlag(false));

        View root = super.onCreateView(inflater, container, savedInstanceState);
        root.findViewById(R.id.quick_connect_cli_layout).setVisibility(View.GONE);

        int horizontalPadding = (int)getResources().getDimension(R.dimen.recycler_padding_right_left);
        int bottomPadding = (int)getResources().getDimension(R.dimen.recycler_padding_bottom);
        int topPadding = (int)getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        // Holders read this flag only when created, so checkboxes are turned off before rows are
        // inflated.
        adapter.setShowCheckbox(false);

        return root;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        // Calls onDismiss 200 ms after the mode ends; the view must still exist when this is
        // scheduled.
        getView().postDelayed(() -> {
            listener.onDismiss();
        }, 200);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posts true to pair with the false flag posted in onCreateView.
        EventBusHolder.getEventBus().post(new BooleanFlag(true));
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selection = adapter.getSelectedPositions();

        int size = selection.size();

        mode.setTitle(getString(R.string.d_selected, selection.size()));

        // Picks the singular or plural string, each filled with the title and the count; with 3
        // rows selected, the plural form gets 3.
        if (size == 1) {
            runButton.setText(String.format(getString(R.string.run_snippet_on_target),
                    snippetItem.getTitle(), size));
        } else {
            runButton.setText(String.format(getString(R.string.run_snippet_on_targets),
                    snippetItem.getTitle(), size));
        }

        ThemeUtils.setMenuIconsColorForTheme(menu, true);

        // The mode is reported as updated only when a snippet is set.
        return snippetItem != null;
    }

    public void disconnectAllSessions() {
        // Only finishes the selection mode.
        selectionHelper.finish();
    }

    @Override
    public void onItemClicked(int index, PathSelectionListener listener) {
        // The first tap starts the action mode before the row is toggled.
        if (!selectionHelper.isActive()) {
            selectionHelper.start((AppCompatActivity) getActivity(), this);
        }
        this.adapter.setDelay(300);
        this.adapter.toggleSelection(index);
        // Tells the listener the row's new selection state together with the 300 ms delay just
        // set.
        listener.onPathChanged(adapter.isSelected(index), adapter.getDelay());
        // Clearing the last selection ends the mode; otherwise invalidate calls
        // onPrepareActionMode again to refresh the title and button label.
        if (adapter.getSelectedCount() == 0) {
            selectionHelper.getActionMode().finish();
        } else {
            selectionHelper.getActionMode().invalidate();
        }
    }

    public void setSnippetItem(SnippetItem snippetItem) {
        this.snippetItem = snippetItem;
    }

    public void setCallback(SnippetPagerFragment.SnippetSelectionListener callback) {
        this.callback = callback;
    }

    public void setListener(ActionModeCallbacks listener) {
        this.listener = listener;
    }

    public void setRunButton(Button runButton) {
        this.runButton = runButton;
        // The run button's parent must be a ViewSwitcher, or this cast throws.
        this.buttonsSwitcher = (ViewSwitcher) this.runButton.getParent();
        this.runButton.setOnClickListener((v) -> onSetupComplete());
    }

    @Override
    public int getTitleResId() {
        return R.string.active_connections_fragment;
    }
}
