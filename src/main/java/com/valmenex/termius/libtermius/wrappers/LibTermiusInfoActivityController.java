package com.valmenex.termius.libtermius.wrappers;

import android.content.Context;
import android.content.Intent;

import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;

/**
 * Shows connection requests (progress, logs, prompts, results) in the one connection dialog,
 * KeyboardInteractiveRequestActivity, which it starts by name with the actions and extras that
 * the dialog reads. The dialog serves one session at a time: requests of other sessions wait
 * until the current one is unlocked, which happens when its dialog is closed or the session is
 * done.
 */
public class LibTermiusInfoActivityController {

    public static final String ACTION_PROMPT_CONNECTION_TYPE = "action_prompt_connection_type";
    public static final String ACTION_PROMPT_USERNAME = "action_prompt_username";
    public static final String ACTION_PROMPT_PASSWORD = "action_prompt_password";
    public static final String ACTION_PROMPT_PASSPHRASE = "action_prompt_passphrase";
    public static final String ACTION_PROMPT_KEYBOARD_INTERACTIVE = "action_prompt_keyboard_interactive";
    public static final String ACTION_PROMPT_YES_NO = "action_prompt_yes_no";
    public static final String ACTION_PROMPT_HOST_CHAIN = "action_prompt_host_chain";
    public static final String ACTION_SHOW_CONNECTION_LOGS = "show_connection_logs";
    public static final String ACTION_SUCCESS = "action_success";
    public static final String ACTION_FAILED = "action_failed";

    /**
     * Must match the dialog activity's full class name; a name given as a string is checked only
     * when the activity starts, not when building.
     */
    private static final String DIALOG_ACTIVITY = "com.valmenex.termius.libtermius.wrappers.KeyboardInteractiveRequestActivity";
    /**
     * The dialog reads these extras and the actions above by these exact strings, so a change here
     * needs the same change there.
     */
    private static final String EXTRA_CONNECTION = "extra_host_id";
    private static final String EXTRA_SESSION_ID = "extra_session_id";
    private static final String EXTRA_RESULT_HANDLER = "handler";
    private static final String EXTRA_MESSAGE = "message";
    private static final String IS_TERMINAL_SESSION = "isTerminalSession";
    private static final String IS_SHOW_LOGS = "isShowLogs";
    private static final String HOST_CHAIN_SESSION_ID = "hostChainSessionId";

    /**
     * One thing to show for a connection: the dialog action, its message, and the options whose
     * result receiver gets the user's answers.
     */
    public static class InfoActivityRequest {
        private final SshOptions sshOptions;
        private final String action;
        private final String message;

        public InfoActivityRequest(SshOptions sshOptions, String action, String message) {
            this.sshOptions = sshOptions;
            this.action = action;
            this.message = message;
        }

        public SshOptions getSshOptions() {
            return sshOptions;
        }

        public String getAction() {
            return action;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Marks the dialog as free; a request whose session id equals this value shows without taking
     * the lock.
     */
    private static final int NO_SESSION = -1;

    private final Queue<InfoActivityRequest> mWaitingRequests = new ArrayDeque<>();
    private int mLockedSessionId = NO_SESSION;

    /**
     * Shows the request now when nothing is locked or its own session holds the lock, taking the
     * lock for it; otherwise it waits in arrival order.
     */
    public synchronized void showRequest(InfoActivityRequest request) {
        int sessionId = request.getSshOptions().getSessionId();
        if (mLockedSessionId != NO_SESSION && mLockedSessionId != sessionId) {
            mWaitingRequests.add(request);
            return;
        }
        mLockedSessionId = sessionId;
        startDialog(request);
    }

    /**
     * Frees the dialog held by the session, and shows the requests that waited for it, the next
     * session's in order.
     */
    public synchronized void unlock(int sessionId) {
        // An unlock from a session that does not hold the dialog is ignored, so a late or repeated
        // unlock cannot free another session's dialog.
        if (mLockedSessionId != sessionId) {
            return;
        }
        mLockedSessionId = NO_SESSION;
        InfoActivityRequest next = mWaitingRequests.peek();
        if (next == null) {
            return;
        }
        // The oldest waiting request picks the next session; all of that session's requests are
        // shown now in queue order, and other sessions keep waiting.
        mLockedSessionId = next.getSshOptions().getSessionId();
        for (Iterator<InfoActivityRequest> it = mWaitingRequests.iterator(); it.hasNext(); ) {
            InfoActivityRequest request = it.next();
            if (request.getSshOptions().getSessionId() == mLockedSessionId) {
                it.remove();
                startDialog(request);
            }
        }
    }

    private void startDialog(InfoActivityRequest request) {
        SshOptions options = request.getSshOptions();
        Context context = TermiusApplication.getTermiusAppContext();
        Intent intent = new Intent(request.getAction());
        intent.setClassName(context, DIALOG_ACTIVITY);
        // NEW_TASK is needed because an application context is not an activity; SINGLE_TOP hands a
        // request to a dialog already on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_CONNECTION, options.getConnection());
        intent.putExtra(EXTRA_SESSION_ID, options.getSessionId());
        intent.putExtra(EXTRA_RESULT_HANDLER, options.getInfoReceiver());
        intent.putExtra(EXTRA_MESSAGE, request.getMessage());
        intent.putExtra(IS_TERMINAL_SESSION, options.isTerminalSession());
        intent.putExtra(IS_SHOW_LOGS, options.isShowConnectionLogs());
        if (options.getHostChainSessionId() != null) {
            intent.putExtra(HOST_CHAIN_SESSION_ID, options.getHostChainSessionId().intValue());
        }
        context.startActivity(intent);
    }
}
