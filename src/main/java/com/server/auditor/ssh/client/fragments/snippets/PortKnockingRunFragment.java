/*
 * Runs one port knocking item against several hosts at once and shows the live progress of each
 * host in a grid, with a summary bar below. newInstance stores the host ids and the item, and both
 * are needed before the view is created. onViewCreated loads the hosts into hostEntries and starts
 * one knocking job per host; each job's listener flips that host's flags and refreshes the
 * adapter. After each completion, error or cancel, checkCompletion counts the entries again and
 * updates the summary. Once nothing is running, it switches to the Done button and retitles the
 * action bar. Leaving the view cancels any job still running.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.fragments.hostngroups.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.knocking.PortKnocker;
import com.server.auditor.ssh.client.knocking.Protocol;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.ui.GridColumnController;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlinx.coroutines.Job;

public class PortKnockingRunFragment extends Fragment implements CountProvider, GroupItemListener {

    private RecyclerView recyclerView;
    /**
     * Attached to the recycler in onCreateView and detached in onDestroyView.
     */
    private GridColumnController sessionController = new GridColumnController();
    private TextView summaryText;
    /**
     * The adapter holds this same list, so loadHosts and the knocking callbacks change exactly
     * what the grid draws.
     */
    private List<PortKnockingHostsAdapter.PortKnockingHostEntry> hostEntries = new ArrayList<>();
    private PortKnockingHostsAdapter adapter;
    private View doneView;
    private ViewSwitcher buttonsSwitcher;
    private List<Long> hostIds;
    private PortKnockingItem item;

    private void setupRecycler(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        int spacingDecorationHorizontal = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int spacingDecorationVertical = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spacingDecorationHorizontal, spacingDecorationVertical));
        // The adapter gets this fragment as its GroupItemListener, so taps on a card's action text
        // arrive in onItemClick.
        adapter = new PortKnockingHostsAdapter(hostEntries, this);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);
    }

    private void checkCompletion() {
        // Posting to the view moves the count onto the UI thread's queue, after the current
        // callback has returned.
        recyclerView.post(() -> {
            int completed = 0;
            int errors = 0;
            for (PortKnockingHostsAdapter.PortKnockingHostEntry entry : hostEntries) {
                // An entry counts as completed whenever it is not running, and among those, not
                // finished counts as an error. For example, 4 hosts with 1 running, 2 succeeded
                // and 1 failed give "3 of 4 completed, 1 error".
                if (!entry.isRunning()) {
                    completed++;
                    if (!entry.isFinished()) {
                        errors++;
                    }
                }
            }
            updateSummary(hostEntries.size(), completed, errors);
            if (hostEntries.size() == completed) {
                // getNextView is doneView only while the cancel side is showing, so showNext flips
                // to Done once and a later call does not flip back.
                if (buttonsSwitcher.getNextView().equals(doneView)) {
                    buttonsSwitcher.showNext();
                }
                String errorttext = String.valueOf(completed - errors);
                updateCompletedTitle();
            }
        });
    }

    private void updateCompletedTitle() {
        // Assumes the host activity is an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(String.format(Locale.ENGLISH, "'%s' completed", item.getTitle()));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable
                                     ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.grid_view_layout, container, false);
        FrameLayout contentFrame = (FrameLayout) rootView.findViewById(R.id.content_frame);
        // When a root is given, inflate attaches the layout and returns contentFrame itself, so
        // the bottom panel lookup searches inside it.
        View fragmentView = inflater.inflate(R.layout.swipable_recycler_fragment_with_action_panel, contentFrame);
        setupRecycler(rootView);
        setupFloatingActions();
        ViewGroup bottomPanel = fragmentView.findViewById(R.id.terminals_container_bottom_panel);
        // This must happen here, before onViewCreated, which writes to summaryText through
        // updateSummary.
        addActionPanel(inflater, bottomPanel);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(String.format(Locale.ENGLISH, "Running '%s'", item.getTitle()));
        }
        sessionController.attach(getActivity(), recyclerView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        sessionController.detach();
        // Cancels each job that is still running when the view goes away. Entries that are already
        // done have no job left to cancel.
        for (PortKnockingHostsAdapter.PortKnockingHostEntry entry : hostEntries) {
            if (entry.isRunning()) {
                entry.getJob().cancel(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills hostEntries before the loop starts any jobs, and relies on the adapter that
        // onCreateView created.
        loadHosts();
        for (PortKnockingHostsAdapter.PortKnockingHostEntry portKnockingEntry : hostEntries) {
            Host host = portKnockingEntry.host;
            AnalyticsTracker.getInstance().trackConnectionAttempt(host, "PortKnocking");
            // Each listener captures its own entry, so every callback updates only that host's
            // card.
            TerminalConnectionManager.portKnocking(host, item.getScript(), new PortKnocker.Listener() {
                @Override
                public void onCompleted() {
                    super.onCompleted();
                    // Success leaves the entry not running and finished, which the card shows with
                    // a Connect action.
                    portKnockingEntry.setRunning(false);
                    portKnockingEntry.setFinished(true);
                    adapter.notifyDataSetChanged();
                    checkCompletion();
                }

                @Override
                public void onKnocked(Protocol protocol, int knocked, int total) {
                    super.onKnocked(protocol, knocked, total);
                    // Each knock report keeps the entry running and stores the counts that the
                    // card shows.
                    portKnockingEntry.setRunning(true);
                    portKnockingEntry.setKnockedCount(knocked);
                    portKnockingEntry.setTotalCount(total);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(@NonNull Throwable error) {
                    super.onError(error);
                    // Failure leaves the entry not running and not finished, which the card and
                    // the summary count as an error.
                    portKnockingEntry.setRunning(false);
                    portKnockingEntry.setFinished(false);
                    adapter.notifyDataSetChanged();
                    checkCompletion();
                }

                @Override
                public void onStart(@NonNull Job job) {
                    super.onStart(job);
                    // The job is kept so that onItemClick, cancelAll and onDestroyView can cancel
                    // it.
                    portKnockingEntry.setRunning(true);
                    portKnockingEntry.setJob(job);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        // Starts the summary at "0 of N completed" for the N hosts that were loaded.
        updateSummary(hostEntries.size(), 0, 0);
    }

    protected void setupFloatingActions() {
        // Hides the activity's floating menu and button while the run screen is shown. Either view
        // may be missing from the activity layout, so each is changed only if it is found.
        FloatingActionMenu fab_menu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (fab_menu != null) {
            fab_menu.removeAllMenuButtons();
            fab_menu.hideMenuButton(false);
        }

        FloatingActionButton fab_button = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab_button != null) {
            fab_button.setImageResource(R.drawable.fab_add);
            fab_button.hide(false);
            fab_button.setEnabled(true);
        }
    }

    public void loadHosts() {
        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        // The list is cleared first so that a repeated call does not add duplicates. Ids with no
        // host in the database are skipped, so the list can be shorter than hostIds.
        hostEntries.clear();
        for (Long id : hostIds) {
            Host host = hostsDBAdapter.getApplicationModel(id);
            if (host != null) {
                PortKnockingHostsAdapter.PortKnockingHostEntry portKnockingHostEntry = new PortKnockingHostsAdapter.PortKnockingHostEntry(host);
                hostEntries.add(portKnockingHostEntry);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the ids and the item directly on the new instance. onCreateView and onViewCreated
     * read them, so neither may be null.
     */
    public static PortKnockingRunFragment newInstance(List<Long> hostIds, PortKnockingItem item) {
        PortKnockingRunFragment portKnockingPickerFragment = new PortKnockingRunFragment();
        portKnockingPickerFragment.hostIds = hostIds;
        portKnockingPickerFragment.item = item;
        return portKnockingPickerFragment;
    }

    private void addActionPanel(LayoutInflater inflater, ViewGroup container) {
        // Attached to the container, so findViewById on the returned view searches the whole
        // panel.
        View panel = inflater.inflate(R.layout.snippet_processing_action_panel, container, true);

        summaryText = panel.findViewById(R.id.snippet_summary_status);
        buttonsSwitcher = panel.findViewById(R.id.buttons_switcher);

        final Button cancelAllBtn = (Button) panel.findViewById(R.id.cancel_snippet_execution);
        cancelAllBtn.setText(R.string.port_knocking_cancel_all);
        cancelAllBtn.setOnClickListener(v -> cancelAll(v));

        doneView = panel.findViewById(R.id.done_snippet_execution);
        doneView.setOnClickListener(v -> popBackStack(v));
    }


    private void popBackStack(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void cancelAll(View view) {
        // Only running entries are changed. Their flags are set before the cancel so that they
        // show as failed even if no further callback arrives.
        for (PortKnockingHostsAdapter.PortKnockingHostEntry portKnockingHostEntry : hostEntries) {
            if (portKnockingHostEntry.isRunning()) {
                portKnockingHostEntry.setFinished(false);
                portKnockingHostEntry.setRunning(false);
                portKnockingHostEntry.getJob().cancel(null);
            }
        }
        adapter.notifyDataSetChanged();
        // With nothing left running, this switches the panel to Done and sets the completed title.
        checkCompletion();
    }

    private void updateSummary(int total, int completed, int errors) {
        StringBuilder builder = new StringBuilder();
        builder.append(completed);
        builder.append(" of ");
        builder.append(total);
        builder.append(" completed");
        // Zero errors adds nothing, 1 adds ", 1 error" and 2 adds ", 2 errors".
        if (errors > 0) {
            builder.append(", ");
            builder.append(errors);
            builder.append(" error");
            if (errors > 1) {
                builder.append("s");
            }
        }
        summaryText.setText(builder.toString());
    }

    @Override
    public boolean onItemContextClick(int pos, Point position, PathSelectionListener listener) {
        return false;
    }

    @Override
    public void onItemClick(int pos, PathSelectionListener listener) {
        PortKnockingHostsAdapter.PortKnockingHostEntry entry = hostEntries.get(pos);
        // For a running entry the tap is the Cancel action and stops only this host. For a
        // succeeded entry it opens a terminal session. A failed entry's action is hidden, so
        // nothing happens.
        if (entry.isRunning()) {
            entry.setRunning(false);
            entry.setFinished(false);
            entry.getJob().cancel(null);
            adapter.notifyDataSetChanged();
            checkCompletion();
        } else { // not running: either completed or failed
            if (entry.isFinished()) {
                TerminalConnectionManager.startTerminalSession(getActivity(), entry.host);
            }
        }
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener listener) {
        return false;
    }

    @Override
    public int getCount() {
        // Always 0 here.
        return 0;
    }
}
