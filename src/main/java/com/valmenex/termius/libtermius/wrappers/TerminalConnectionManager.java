package com.valmenex.termius.libtermius.wrappers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.knocking.ForwardRule;
import com.server.auditor.ssh.client.knocking.PauseRule;
import com.server.auditor.ssh.client.knocking.PortKnocker;
import com.server.auditor.ssh.client.knocking.TcpRule;
import com.server.auditor.ssh.client.knocking.UdpRule;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.ConnectionListener;
import com.server.auditor.ssh.client.session.store.IndexHolder;
import com.server.auditor.ssh.client.session2.SessionListener;
import com.server.auditor.ssh.client.settings2.TerminalSettings;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;
import com.server.auditor.ssh.client.utils.hostconfig.TelnetHostConfigMerger;

import java.util.ArrayList;
import java.util.List;

import app.terminal.session.base.BaseSession;

/**
 * Prepares connections for their sessions, starts terminal sessions through SessionManager and
 * brings them forward in TerminalActivity.
 */
public class TerminalConnectionManager {

    /**
     * Fills the settings a host leaves open from the configs of its groups, for the protocol the
     * host has (both when it has neither), so that a host keeps its own connection type.
     */
    public static void mergeGroupConfig(BaseConnection connection) {
        // Only a Host is patched; any other connection is left as it is.
        if (connection instanceof Host) {
            ConnectionType type = connection.getType();
            // A type that is neither telnet nor ssh gets both patches.
            if (type != ConnectionType.telnet) {
                SshHostConfigMerger.patchHost((Host) connection);
            }
            if (type != ConnectionType.ssh) {
                TelnetHostConfigMerger.patchHost((Host) connection);
            }
        }
    }

    public static void startTerminalSession(Context context, Connection connection) {
        startTerminalSession(context, connection, null);
    }

    /**
     * Opens a new terminal session on the connection and shows it. The listener, when given, is
     * told the new session's id.
     */
    public static void startTerminalSession(Context context, Connection connection, ConnectionListener listener) {
        int sessionId = connect(context, connection, listener, false);
        // The id was allocated in connect, so the activity opens on the session just requested.
        openActiveTerminalSession(context, sessionId);
    }

    /**
     * Opens a session that runs the connection's startup snippet; the terminal is not shown.
     */
    public static void startSnippetTerminalSession(Context context, Connection connection,
                                                   ConnectionListener listener, boolean isOnlySnippet) {
        // The session id is not used: no terminal screen is opened for a snippet run.
        connect(context, connection, listener, isOnlySnippet);
    }

    private static int connect(Context context, Connection connection, ConnectionListener listener,
                               boolean isOnlySnippet) {
        if (connection instanceof BaseConnection) {
            // Group settings are merged before TerminalSettings is built, so this session sees
            // them.
            mergeGroupConfig((BaseConnection) connection);
        }
        SessionManager sessionManager = SessionManager.getInstance();
        int sessionId = sessionManager.allocateNextTerminalSessionId(connection);
        // The manager may already hold an ActiveConnection for this id; a new one is made only
        // when it has none.
        ActiveConnection activeConnection = sessionManager.getActiveConnection(sessionId);
        if (activeConnection == null) {
            activeConnection = new ActiveConnection(connection);
            activeConnection.setId(sessionId);
        }
        TerminalSettings settings = new TerminalSettings(TermiusStorage.getInstance().getPreferences(),
                context.getAssets(), activeConnection, context.getResources().getDisplayMetrics().scaledDensity);
        sessionManager.connectTerminalSession(activeConnection, settings, sessionId, new SessionListener() {
            @Override
            public void onSessionConnected(BaseSession newSession) {
            }

            @Override
            public void onSessionDisconnected(BaseSession session) {
            }

            @Override
            public void onSessionConnectFailed(int connectionId) {
                // Only a snippet-only run records the failure, as this session's snippet result
                // with its index set to Integer.MIN_VALUE.
                if (isOnlySnippet) {
                    IndexHolder refused = new IndexHolder();
                    refused.setIndex(Integer.MIN_VALUE);
                    sessionManager.putSnippetExecutionResult(sessionId, refused);
                }
            }
        }, false, isOnlySnippet);
        if (listener != null) {
            // Told after connectTerminalSession has been called, with the id the session runs
            // under.
            listener.onStateChanged(sessionId);
        }
        return sessionId;
    }

    /**
     * Shows the terminal screen on the session with this id.
     */
    public static void openActiveTerminalSession(Context context, int sessionId) {
        Intent intent = new Intent(context, TerminalActivity.class);
        // The extra is a long, so it has to be read with getLongExtra under this key.
        intent.putExtra("active_connection_item", (long) sessionId);
        if (!(context instanceof Activity)) {
            // Android requires this flag to start an activity from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shows the newest open session of the connection's host, or starts one when none is open.
     */
    public static void openLastActiveTerminalSession(Context context, Connection connection) {
        ActiveConnection last = null;
        Long hostId = connection.getHostId();
        // With no host id nothing can match, so a new session is started.
        if (hostId != null) {
            for (ActiveConnection active : SessionManager.getInstance().getActiveTerminalConnection()) {
                // The highest id counts as the newest. A null host id on the active side never
                // equals a Long, so that session is skipped.
                if (hostId.equals(active.getHostId()) && (last == null || active.getId() > last.getId())) {
                    last = active;
                }
            }
        }
        if (last != null) {
            openActiveTerminalSession(context, (int) last.getId());
        } else {
            startTerminalSession(context, connection);
        }
    }

    /**
     * Knocks on the host's ports in the order the script gives: comma-separated "port:protocol"
     * pieces, TCP when no protocol is named, "P" or nothing after the colon for a pause of that
     * many milliseconds, e.g. "7000:tcp,8000:udp,500:P,9000".
     */
    public static void portKnocking(Host host, String script, PortKnocker.Listener listener) {
        List<ForwardRule> rules = new ArrayList<>();
        // All whitespace is removed first, so " 7000 : udp" reads as "7000:udp". Empty pieces from
        // ",," or a trailing comma are skipped.
        for (String piece : script.replaceAll("\\s", "").split(",")) {
            if (piece.isEmpty()) {
                continue;
            }
            // Limit -1 keeps a trailing empty part: "500:" gives ["500", ""] and so a pause, while
            // "9000" gives one part and TCP.
            String[] parts = piece.split(":", -1);
            // A part that is not a number throws NumberFormatException before anything is knocked.
            int index = Integer.parseInt(parts[0]);
            String protocol = parts.length > 1 ? parts[1] : "tcp";
            // Names match in any case. Anything other than udp, p or empty is taken as TCP.
            if (protocol.equalsIgnoreCase("udp")) {
                rules.add(new UdpRule(index));
            } else if (protocol.isEmpty() || protocol.equalsIgnoreCase("p")) {
                rules.add(new PauseRule(index));
            } else {
                rules.add(new TcpRule(index));
            }
        }
        // Rules are knocked in the order they appear in the script.
        new PortKnocker(host.getHost()).knock(listener, rules.toArray(new ForwardRule[0]));
    }
}
