/*
 * Sends a snippet to a set of terminal sessions and shows its progress. One factory passes ids of
 * already open connections, and the script is typed straight into each of them once the view
 * exists. The other factory passes host ids, and a new snippet session is started for each host,
 * with its connection id collected through a callback. When the extension flag is set, a handler
 * polls while the fragment is resumed, moving targets into finishedIds as their exit results
 * arrive, updating the summary, and stopping once every target has finished or the fragment is
 * hidden; at that point the done button and a final title are shown.
 */
package com.server.auditor.ssh.client.connections;

import android.content.Context;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.session.ConnectionListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.session.store.IndexHolder;
import com.server.auditor.ssh.client.ui.BooleanFlag;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;

import app.terminal.session.TerminalSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SnippetExecutionFragment extends ConnectionsFragment {

    /**
     * Interval between completion polls, also used for the first poll after startPolling.
     */
    private static final long DELAY_MS = 500;
    /**
     * Runs that finish at least 15000 ms after startTime get the success sound.
     */
    private static final long LONG_RUNNING_TIME_MS = 15000;

    /**
     * Set only by cancelExecution; it switches the final title to "cancelled" and suppresses the
     * success sound.
     */
    private boolean cancelled;

    /**
     * Ids of connections the snippet was sent to, in the order they were added; completion
     * compares this list's size with finishedIds.
     */
    private List<Integer> targetIds = new ArrayList<>();
    /**
     * Targets whose result has been recorded; checkCompletion adds an id only if it is not already
     * present, so no id appears twice here.
     */
    private List<Integer> finishedIds = new ArrayList<>();
    /**
     * Source list handed to the base fragment through getActiveConnections.
     */
    private List<ActiveConnection> activeConnections = new ArrayList<>();

    /**
     * Non-null while a poll is scheduled; stopPolling, onPause and a completed status clear it.
     */
    private Runnable pollRunnable;
    private Handler handler = new Handler();

    private SnippetItem snippetItem;

    private TextView summaryView;

    private ViewSwitcher buttonsSwitcher;

    private View doneButton;

    /**
     * Host ids from the arguments; their count is the denominator of the summary line, and the
     * list is empty on the open-connections path.
     */
    private ArrayList<Integer> runningHosts;

    private long startTime;

    private Ringtone ringtone;

    /**
     * Factory for the open-connections path; because "running_hosts" is absent, onViewCreated
     * calls onSetupComplete.
     */
    public static SnippetExecutionFragment newInstance(SnippetItem snippetItem, ArrayList<Integer> activeConnectionIds) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("active_connections", activeConnectionIds);
        bundle.putParcelable("snippet_item", snippetItem);

        SnippetExecutionFragment fragment = new SnippetExecutionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onSetupComplete() {
        if (getArguments() != null && getArguments().containsKey("active_connections")) {
            // A newline is appended only when the snippet is marked to execute; otherwise the
            // script is typed but not submitted.
            String dash = snippetItem.isExecute() ? "\n" : "";

            ArrayList<Integer> activeConnectionIds = getArguments().getIntegerArrayList("active_connections");
            if (activeConnectionIds != null) {
                for (Integer activeConnectionId : activeConnectionIds) {
                    // Ids with no active connection are skipped, so they are neither targets nor
                    // counted as finished.
                    ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(activeConnectionId);
                    if (activeConnection != null) {
                        targetIds.add(activeConnectionId);
                        activeConnections.add(activeConnection);

                        TerminalSession session = SessionManager.getInstance()
                                .getTerminalSession(activeConnectionId);

                        // A connection without a terminal session is still recorded as a target,
                        // but nothing is sent to it.
                        if (session != null)
                            session.sendText(snippetItem.getScript() + dash);
                    }
                }
            }
        }
    }

    @Override
    protected List<ActiveConnection> getActiveConnections() {
        return this.activeConnections;
    }

    @Override
    protected ConnectionsAdapter createAdapter() {
        return super.createAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (snippetItem != null) {
            String title = snippetItem.getTitle();
            // An empty title falls back to the script text, as in cancelExecution and
            // refreshStatus.
            if (TextUtils.isEmpty(title)) {
                title = snippetItem.getScript();
            }

            final String titleText = title;
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            final ActionBar actionBar = activity.getSupportActionBar();

            // Posted to the recycler view's queue, so the action bar is changed after the current
            // view setup. Theme id 0 gets the black close icon and any other theme the white one.
            recyclerView.post(() -> {
                if (actionBar != null) {
                    actionBar.setTitle(String.format(Locale.ENGLISH, "Running '%s'", titleText));
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDefaultDisplayHomeAsUpEnabled(true);
                    if (TermiusStorage.getInstance().getThemeId() == 0) {
                        actionBar.setHomeAsUpIndicator(R.drawable.close_black);
                    } else {
                        actionBar.setHomeAsUpIndicator(R.drawable.close_white);
                    }
                }
            });
        }

        // The presence of "running_hosts" selects the new-session path; a null list becomes empty
        // so the summary still has a count.
        if (getArguments() != null && getArguments().containsKey("running_hosts")) {
            runningHosts = getArguments().getIntegerArrayList("running_hosts");
            if (runningHosts == null) {
                runningHosts = new ArrayList<>();
            }

            startSnippetOnHosts(runningHosts);
        } else {
            runningHosts = new ArrayList<>();
            onSetupComplete();
        }
    }

    @Override
    public void onItemClicked(int position, PathSelectionListener listener) {
        // The id is narrowed to int to match SessionManager's keys; finished rows ignore taps
        // because checkCompletion has already disconnected their sessions.
        int id = (int) items.get(position).connection.getId();
        if (!finishedIds.contains(id)) {
            TerminalSession terminalSession = SessionManager.getInstance()
                    .getTerminalSession(id);
            if (terminalSession != null) {
                TerminalConnectionManager.openActiveTerminalSession(getContext(), id);
            }
        }
    }

    @Override
    public boolean onItemLongClicked(int position, Point touchPoint, PathSelectionListener listener) {
        //select disabled
        return false;
    }

    @Override
    public boolean onItemLongClickWithoutPoint(int position, PathSelectionListener listener) {
        //select disabled
        return false;
    }

    @Override
    public void onDisconnectItem(int index) {
        super.onDisconnectItem(index);

        // Re-checks results after the base disconnect; a newly found failure plays the error
        // sound, and completion clears the stored poll reference.
        boolean success = checkCompletion();
        if (refreshStatus(!success)) {
            pollRunnable = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = super.onOptionsItemSelected(item);
        // Items the base class does not handle, such as the home/close button, go to toggleView;
        // returning true always stops further handling.
        if (!isHandled) {
            toggleView();
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hidden because this screen manages its own sessions; the null check covers menus that
        // lack the item.
        MenuItem close = menu.findItem(R.id.close_all_connections);
        if (close != null) {
            close.setVisible(false);
        }
    }

    private void startSnippetOnHosts(List<Integer> items) {
        // Start point for isLongRunning.
        startTime = Calendar.getInstance().getTimeInMillis();
        playRingtone("/raw/trigger_snippet_run");

        for (Integer id : items) {
            Host host = AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(id);
            if (host != null) {
                // A host without its own SSH properties but with a group (local id not 0) gets the
                // group's config merged in when that group has an SSH config id; hosts still
                // without properties afterwards are skipped.
                if (host.getSshProperties() == null && host.getGroup().getIdInDatabase() != 0L) {
                    GroupDBModel group = AdapterRegistry.getInstance().getGroupDBAdapter()
                            .getItemByLocalId(host.getGroup().getIdInDatabase());

                    if (group != null && group.getSshConfigId() != null) {
                        SshHostConfigMerger.patchHost(host);
                    }
                }

                if (host.getSshProperties() != null) {
                    // Receives the connection id of each started session and registers it as a
                    // target.
                    runSnippetOnHost(host, tid -> {
                        targetIds.add(tid);
                        activeConnections.add(SessionManager.getInstance().getActiveConnection(tid));
                    });
                }
            }
        }
    }

    private void setupActionPanel(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // With attachToRoot true, inflate returns viewGroup itself, so the lookups below search
        // the whole bottom container.
        View view = layoutInflater.inflate(R.layout.snippet_processing_action_panel, viewGroup, true);
        summaryView = view.findViewById(R.id.snippet_summary_status);
        buttonsSwitcher = view.findViewById(R.id.buttons_switcher);

        view.findViewById(R.id.cancel_snippet_execution).setOnClickListener((v) -> showCancelDialog(v));
        doneButton = view.findViewById(R.id.done_snippet_execution);
        doneButton.setOnClickListener((v) -> finishActivity(v));
    }

    private void showCancelDialog(View source) {
        Context c = getContext();
        if (c == null) {
            return;
        }

        (new CloseSnippetRunDialog(c, (behavior) -> {
            // Choice 0 only closes the activity, choice 1 cancels the run, and any other value is
            // ignored.
            switch (behavior) {
                case 0:
                    finishActivity(source);
                    break;
                case 1:
                    cancelExecution();
                    break;
            }
        })).show();
    }

    private void cancelExecution() {
        //Close all terminal session which are listed as running
        for (Integer targetId : targetIds) {
            // Finished targets are skipped because checkCompletion has already disconnected them.
            if (!finishedIds.contains(targetId)) {
                TerminalSession session = SessionManager.getInstance()
                        .getTerminalSession(targetId);

                if (session != null) {
                    SessionManager.getInstance().disconnectTerminalSession(targetId, true);
                }
            }
        }

        // Set before the checks below so refreshStatus shows "cancelled" and skips the success
        // sound.
        cancelled = true;

        checkCompletion();
        // Passing true always plays the error sound.
        if (refreshStatus(true)) {
            pollRunnable = null;
        }

        if (snippetItem != null) {
            String title = snippetItem.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = snippetItem.getScript();
            }

            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // Sets the cancelled title even when refreshStatus did not reach completion, for
                // example when some results are still missing.
                String dash = "'%s' cancelled";
                actionBar.setTitle(String.format(Locale.ENGLISH, dash, title));
            }
        }

        finishActivity(null);
    }

    private void finishActivity(View source) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void showDoneView() {
        // The done button is the switcher's next view only while the cancel button is shown, so
        // this flips at most once.
        if (buttonsSwitcher != null && buttonsSwitcher.getNextView().equals(doneButton)) {
            buttonsSwitcher.showNext();
        }
    }

    private void runSnippetOnHost(Host host, ConnectionListener supplier) {
        SnippetItem item = new SnippetItem(snippetItem);
        // The exit-code suffix is added only on the extension path.
        if (getArguments() != null && getArguments().getBoolean("add_extension", false)) {
            // Report the exit code back through a terminal escape sequence
            item.setScript(item.getScript() + " ; echo -en \"\\033]SEC;$?\\a\"");
        }
        // Attaches the script as the host's startup snippet and keeps the terminal hidden while it
        // runs.
        host.getSafeSshProperties().setStartupSnippet(item);
        host.getSafeSshProperties().setNeedShowTerminal(false);

        Context ctx = getActivity();
        // When detached, no session is started and no id reaches the callback.
        if (ctx != null) {
            TerminalConnectionManager.startSnippetTerminalSession(ctx.getApplicationContext(), host, supplier, true);
        }
    }

    private void startPolling() {
        // Clears any earlier poll so repeated resumes never schedule two loops.
        stopPolling();

        // Each tick collects new results and re-posts itself until refreshStatus reports done. The
        // error sound plays on every tick that finds a new failure, because checkCompletion
        // reports only failures recorded in that call.
        pollRunnable = () -> {
            boolean success = checkCompletion();
            if (!refreshStatus(!success)) {
                handler.postDelayed(pollRunnable, DELAY_MS);
            } else {
                pollRunnable = null;
            }
        };
        handler.postDelayed(pollRunnable, DELAY_MS);
    }

    private void stopPolling() {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
    }

    private void playRingtone(String res) {
        // Stops a sound still playing so two sounds never overlap.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        // Builds an android.resource URI from the package name and raw path, so the fragment must
        // be attached here.
        Uri notification = Uri.parse("android.resource://" + getActivity().getPackageName() + res);
        ringtone = RingtoneManager.getRingtone(getActivity(), notification);
        // getRingtone can return null, in which case nothing plays.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * Returns true when every target has finished or the fragment is not visible. In that case it
     * shows the done button, reloads snippetItem from the arguments and sets a completed or
     * cancelled title. When usePlutonium is true, the error sound plays before the check.
     */
    private boolean refreshStatus(boolean usePlutonium) {
        if (usePlutonium) {
            playRingtone("/raw/error");
        }

        boolean success = false;

        // Check status of sessions
        if (!isVisible() || finishedIds.size() >= targetIds.size()) {
            success = true;
            showDoneView();

            // Assumes arguments are present.
            if (getArguments().containsKey("snippet_item")) {
                snippetItem = getArguments().getParcelable("snippet_item");

                if (snippetItem != null) {
                    String title = snippetItem.getTitle();
                    if (TextUtils.isEmpty(title)) {
                        title = snippetItem.getScript();
                    }

                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        String dash = cancelled ? "'%s' cancelled" : "'%s' completed";
                        actionBar.setTitle(String.format(Locale.ENGLISH, dash, title));
                    }
                }

                // For example, a run that finishes cleanly after 20000 ms plays the success sound,
                // while one that finishes after 10000 ms plays nothing.
                if (!usePlutonium && !cancelled && isLongRunning()) {
                    playRingtone("/raw/success");
                }
            }
        }

        return success;
    }

    private boolean isLongRunning() {
        // With startTime 1000 and now 16000, the difference of 15000 meets the threshold and
        // counts as long running.
        return (Calendar.getInstance().getTimeInMillis() - startTime) >= LONG_RUNNING_TIME_MS;
    }

    /**
     * For each unfinished target: when the session, its emulator and a result all exist, index -1
     * means still running, and any other index marks the target finished, disconnects it and
     * refreshes the list, with a nonzero index counting as a failure. When the session or emulator
     * is gone but a result exists, the target is finished and counts as a failure. Targets without
     * a result stay pending. Returns true when no failure is recorded in this call.
     */
    private boolean checkCompletion() {
        boolean success = true;

        for (Integer id : targetIds) {
            if (!finishedIds.contains(id)) {
                IndexHolder status = SessionManager.getInstance().getSnippetExecutionResult(id);
                TerminalSession session = SessionManager.getInstance().getTerminalSession(id);

                if (session != null && session.getEmulator() != null && status != null) {
                    int exitCode = status.getIndex();
                    if (exitCode != -1) {
                        finishedIds.add(id);
                        SessionManager.getInstance().disconnectTerminalSession(id, true);
                        refreshConnections();
                        if (exitCode != 0) {
                            success = false;
                        }
                    }
                } else if (status != null) {
                    finishedIds.add(id);
                    refreshConnections();
                    success = false;
                }
            }

            // Runs once per target, so with no targets the summary text is never set here.
            updateSummary();
        }

        return success;
    }

    private void updateSummary() {
        // Update summary line
        int errors = 0;
        // Counts finished targets whose recorded index is nonzero; a target finished without a
        // result object is not counted.
        for (Integer id : targetIds) {
            IndexHolder status = SessionManager.getInstance().getSnippetExecutionResult(id);
            if (finishedIds.contains(id) && status != null && status.getIndex() != 0) {
                errors++;
            }
        }

        StringBuilder builder = new StringBuilder();
        // For example, 3 running hosts with 2 finished, one of them exiting with 1, gives "2 of 3
        // completed, 1 error".
        builder.append(finishedIds.size()).append(" of ").append(runningHosts.size()).append(" completed");

        if (errors > 0) {
            builder.append(", ").append(errors).append(" error");

            if (errors > 1) {
                builder.append("s");
            }
        }

        // Relies on setupActionPanel having run, which happens only when "snippet_item" is in the
        // arguments.
        summaryView.setText(builder.toString());
    }

    public void toggleView() {
        // Acts only while visible; if the cancel button is still shown, the run is treated as
        // ongoing and the user is asked first, otherwise the activity simply closes.
        if (!isVisible()) {
            return;
        }

        if (buttonsSwitcher != null && buttonsSwitcher.getNextView().equals(doneButton)) {
            showCancelDialog(null);
        } else {
            finishActivity(null);
        }
    }

    /**
     * Factory for the new-session path; showExtension enables the exit-code suffix, polling, the
     * summary line and row highlighting.
     */
    public static SnippetExecutionFragment newInstance(SnippetItem snippetItem, boolean showExtension, ArrayList<Integer> runningHosts) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("running_hosts", runningHosts);
        bundle.putParcelable("snippet_item", snippetItem);
        bundle.putBoolean("add_extension", showExtension);

        SnippetExecutionFragment fragment = new SnippetExecutionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Posts a false BooleanFlag on the shared event bus before the base view is built.
        EventBusHolder.getEventBus().post(new BooleanFlag(false));

        View root = super.onCreateView(inflater, container, savedInstanceState);
        root.findViewById(R.id.quick_connect_cli_layout).setVisibility(View.GONE);

        int horizontalPadding = (int)getResources().getDimension(R.dimen.recycler_padding_right_left);
        int bottomPadding = (int)getResources().getDimension(R.dimen.recycler_padding_top);
        int topPadding = (int)getResources().getDimension(R.dimen.recycler_padding_top);
        boolean showExtension = getArguments() != null && getArguments().getBoolean("add_extension", false);
        recyclerView.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        // Holders read this flag only when created, so it is set before any rows are inflated.
        adapter.setHighlightSelected(showExtension);

        // Assumes arguments are present; without a snippet there is no action panel, and
        // summaryView stays unset.
        if (getArguments().containsKey("snippet_item")) {
            snippetItem = getArguments().getParcelable("snippet_item");

            setupActionPanel(inflater, root.findViewById(R.id.terminals_container_bottom_panel));
            // Without the extension no exit codes are reported, so the summary line is hidden.
            if (!showExtension) {
                summaryView.setVisibility(View.GONE);
            }
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only on the extension path and restarts on every resume.
        if (getArguments() != null && getArguments().getBoolean("add_extension", false)) {
            startPolling();
        }
    }

    @Override
    public void onPause() {
        // Stops the poll loop while paused; onResume starts it again.
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }

        super.onPause();
    }
}
