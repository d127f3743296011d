/*
 * Builds and posts the app's status-bar notifications: a summary of open connections, port
 * forwardings and file sessions, one notification per terminal session, one per running
 * port-forwarding rule, and a logout alert. The constructor registers three channels on Android O
 * and later, and each builder helper ties a notification to one of them. Per-item notification ids
 * are hashes of a type string joined with an id, so the show and cancel methods recompute the same
 * id from the same inputs. Terminal and rule notifications are skipped when either notification
 * preference is off, while logout notifications ignore those preferences.
 */
package com.server.auditor.ssh.client.session.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.DrawableUtils;

import java.util.ArrayList;
import java.util.List;

public class SessionNotifier {

    /**
     * Fixed id used for every logout notification, so a new logout message replaces the previous
     * one rather than stacking beside it.
     */
    public static final int notificationId = "Shellkit".hashCode();

    /**
     * Used for resources, the notification system service and every intent built here.
     */
    private final Context context;

    public SessionNotifier(Context context) {
        this.context = context;
        // Channels are registered at construction so they exist before any builder posts to them.
        createNotificationChannels();
    }

    /**
     * Hash of the rule type concatenated with its id, e.g. type "Local Rule" and id 7 hash the
     * string "Local Rule7". The show method, the close action's request code and the cancel method
     * all reuse it, so they must see the same type and id.
     */
    private int ruleNotificationId(IPFRule rule) {
        return (rule.getType() + rule.getId()).hashCode();
    }

    private NotificationCompat.Builder createMainBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "main_channel");
        builder.setSmallIcon(R.drawable.ic_statusbar);
        return builder;
    }

    /**
     * Base for per-session notifications: not dismissed on tap, minimum priority and visible on
     * the lock screen; both callers raise the priority to low afterwards.
     */
    private NotificationCompat.Builder createTerminalsBuilder() {
        NotificationCompat.Builder builder = createBaseTerminalsBuilder();
        builder.setAutoCancel(false);
        builder.setChannelId("terminals_channel");
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder;
    }

    private NotificationCompat.Builder createBaseTerminalsBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "terminals_channel");
        builder.setSmallIcon(R.drawable.ic_statusbar);
        return builder;
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26; on older versions nothing is registered and
        // NotificationCompat ignores the builders' channel ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            List<NotificationChannel> channels = new ArrayList<>();

            NotificationChannel mainChannel = new NotificationChannel("main_channel",
                    "Shellkit main channel",
                    NotificationManager.IMPORTANCE_NONE);
            mainChannel.setDescription("Shellkit main channel");
            mainChannel.enableLights(false);
            mainChannel.enableVibration(false);
            mainChannel.setShowBadge(false);
            // Constructed with IMPORTANCE_NONE but raised to low before registration, so the
            // channel shows notifications without sound.
            mainChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

            NotificationChannel terminalsChannel = new NotificationChannel("terminals_channel",
                    "Shellkit terminals channel",
                    NotificationManager.IMPORTANCE_NONE);
            terminalsChannel.setDescription("Shellkit terminals channel");
            terminalsChannel.enableLights(false);
            terminalsChannel.enableVibration(false);
            terminalsChannel.setShowBadge(true);
            terminalsChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

            NotificationChannel logoutChannel = new NotificationChannel("logout_channel",
                    "Shellkit logout channel",
                    NotificationManager.IMPORTANCE_HIGH);
            logoutChannel.setDescription("Shellkit logout channel");
            logoutChannel.enableLights(false);
            logoutChannel.enableVibration(false);
            logoutChannel.setShowBadge(true);
            logoutChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            channels.add(mainChannel);
            channels.add(terminalsChannel);
            channels.add(logoutChannel);
            // Registering an id that already exists updates its name and description but keeps the
            // user's importance choice, so building another notifier does not reset user settings.
            notificationManager.createNotificationChannels(channels);
        }
    }

    /**
     * Returns the summary notification without posting it. The tap action follows the first
     * category with a count, in the order connections, port forwardings, file sessions; with all
     * counts zero it still opens the SFTP view. The text joins one line per non-zero count, e.g. 2
     * connections, 0 file sessions and 3 rules give the connections line, a newline, then the
     * port-forwarding line.
     */
    public Notification buildSummaryNotification(NotificationType notificationType,
                                                 int connectionsCount,
                                                 int sftpSessionsCount,
                                                 int pfRulesCount) {
        Intent intent = new Intent(context, SshNavigationDrawerActivity.class);
        String expandedMessage = "";
        NotificationCompat.Builder builder = createMainBuilder();
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.setBigContentTitle(context.getString(R.string.app_name));

        if (connectionsCount != 0) {
            expandedMessage = String.format(context.getString(R.string.current_connections_1d), connectionsCount);
            bigTextStyle.bigText(expandedMessage);
            intent.setAction("VIEW_CONNECTIONS");
        }else if(pfRulesCount > 0) {
            intent.setAction("VIEW_PORT_FORWARDING");
        }else {
            intent.setAction("VIEW_SFTP");
        }

        if (pfRulesCount != 0) {
            String pfRulesLine = String.format(context.getString(R.string.current_port_forwardings_1d), pfRulesCount);
            bigTextStyle.bigText(pfRulesLine);
            // A newline goes only between lines, so the text never starts with a blank line.
            if(!TextUtils.isEmpty(expandedMessage)) {
                expandedMessage += "\n";
            }
            expandedMessage += pfRulesLine;
        }

        if (sftpSessionsCount != 0) {
            String sftpLine = String.format(context.getString(R.string.current_sftp_session_1d),sftpSessionsCount);
            bigTextStyle.bigText(sftpLine);
            if(!TextUtils.isEmpty(expandedMessage)) {
                expandedMessage += "\n";
            }
            expandedMessage += sftpLine;
        }

        // This last call replaces the text set by the earlier bigText calls, so the expanded view
        // shows the whole joined string; when every count is zero it is empty.
        bigTextStyle.bigText(expandedMessage);

        // Request code 0 with FLAG_CANCEL_CURRENT: each rebuild cancels the previously issued
        // pending intent and creates one carrying the current action.
        PendingIntent pIntent = PendingIntent.getActivity(context,0,intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The subtext appears only for types other than NOTIFICATION_NONE.
        if(!notificationType.equals(NotificationType.NOTIFICATION_NONE)){
            builder.setSubText(context.getString(notificationType.getMessageResId()));
        }
        builder.setContentIntent(pIntent);
        builder.setChannelId("main_channel");
        builder.setStyle(bigTextStyle);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setAutoCancel(true);
        builder.setContentText((CharSequence) expandedMessage);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setShowWhen(false);
        // Collapsed mode drops the priority to minimum, which matters before Android O; from O on
        // the channel importance governs instead.
        if (!TermiusStorage.getInstance().getPreferences().getBoolean("expanded_notifications", true)) {
           builder.setPriority(Notification.PRIORITY_MIN);
        }
        return builder.build();
    }

    private NotificationCompat.Builder createLogoutBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "logout_channel");
        builder.setSmallIcon(R.drawable.ic_statusbar);
        return builder;
    }

    /**
     * Posts or replaces the notification for one port-forwarding rule. Tapping opens the
     * port-forwarding view, and the Close action sends the rule id to SessionStorageService.
     * Posting again for the same rule updates the existing notification, because the id comes from
     * the rule.
     */
    public void showPortForwardingNotification(IPFRule rule, Connection connection) {
        if (shouldSuppress(TermiusStorage.getInstance().getPreferences())) return;

        Intent intent = new Intent(context, SshNavigationDrawerActivity.class);
        intent.setAction("VIEW_PORT_FORWARDING");

        // Offset keeps the content intent's request code apart from the close action's
        int requestCode = ruleNotificationId(rule) + 1;

        // The rule id goes into the extra as a long.
        Intent cancelIntent = new Intent(context, SessionStorageService.class);
        cancelIntent.setAction("action_close_port_forwarding_rule");
        cancelIntent.putExtra("connection_close_item", (long) rule.getId());

        // The title falls back to the host when the alias is null or empty.
        String title = connection.getAlias();
        if(TextUtils.isEmpty(title)) {
            title =  connection.getHost();
        }

        // The icon defaults to dynamic; only the exact strings "Remote Rule" and "Local Rule"
        // select other icons.
        int resource = R.drawable.ic_pf_dynamic_active_circle;
        if(rule.getType().equals("Remote Rule")) {
            resource = R.drawable.ic_pf_remote_active_circle;
        }else if(rule.getType().equals("Local Rule")) {
            resource = R.drawable.ic_pf_local_active_circle;
        }

        String description = PFRulesDBAdapter.makeDescriptionString(rule.getType(),
                rule.getBoundAddress(), rule.getLocalPort(), rule.getHost(), rule.getRemotePort());

        NotificationCompat.Builder builder = createTerminalsBuilder();
        // With flags 0, a matching pending intent that already has this request code is reused as
        // is.
        PendingIntent intruderIntent = PendingIntent.getActivity(context,
                requestCode, intent, 0);
        builder.setContentIntent(intruderIntent);
        builder.setContentTitle(context.getString(R.string.pf_rule_notification_title) + title);
        builder.setContentText((CharSequence) description);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resource));
        // FLAG_ONE_SHOT lets the close action fire once. Its request code is the notification id
        // itself, one below the content intent's.
        PendingIntent cancelPendingIntent = PendingIntent.getService(context,
                ruleNotificationId(rule), cancelIntent, PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(R.drawable.ic_action_close, context.getString(R.string.close), cancelPendingIntent);
        postNotification(ruleNotificationId(rule), builder);
    }

    /**
     * Does nothing when the manager is unavailable; notifying with an id already shown replaces
     * that notification.
     */
    private void postNotification(int notificationId, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Cancels all notifications of the app.
     */
    public void cancelAll() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Posts or replaces the notification for one terminal session identified by historyId. Tapping
     * opens TerminalActivity through a back stack, and Close sends the id to
     * SessionStorageService. Nothing is posted when the preferences suppress it or no large icon
     * can be made.
     */
    public void showTerminalNotification(Connection connection,
                                         long historyId, OsModelType connectionLaunchSource) {
        if (shouldSuppress(TermiusStorage.getInstance().getPreferences())) return;

        Drawable iconDrawable;
        // The subtitle starts as the connection type name, e.g. ssh. It is replaced by the SSH
        // user only for SSH connections that have properties.
        String username = connection.getType().name();
        Intent intent = new Intent(context, TerminalActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Narrowing the long history id to int keeps only its low 32 bits; the extra set below
        // keeps the full long.
        intent.putExtra("parameter_history", (int) historyId);

        // The action and the active-connection extra go on whichever intent sits at index 0 of the
        // stack.
        intent = stackBuilder.editIntentAt(0);

        intent.setAction("VIEW_CHOSEN_CONNECTIONS");
        intent.putExtra("active_connection_item", historyId);

        // The request code is the notification id plus one, kept apart from the close action;
        // Integer.MAX_VALUE plus one wraps to Integer.MIN_VALUE and stays distinct.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent.
        PendingIntent intruderIntent = stackBuilder.getPendingIntent(buildTerminalNotificationId(connection,
                historyId) + 1, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent cancelIntent = new Intent(context, SessionStorageService.class);
        cancelIntent.setAction("action_close_chosen_connection");
        cancelIntent.putExtra("connection_close_item", historyId);

        if (connection.getType() == ConnectionType.ssh && connection.getSshProperties() != null) {
            username = connection.getSshProperties().getUser();
        }

        // The comparison is by reference. If the provider returns the resolver's object, that
        // object is kept; otherwise the provider's drawable replaces it, so the icon is the
        // provider's either way.
        iconDrawable = OsIconFactory.IconResolver.getDrawable(context);

        if (OsIconFactory.getIconProvider(connectionLaunchSource).getDrawable(context) != iconDrawable) {
            iconDrawable = OsIconFactory.getIconProvider(connectionLaunchSource).getDrawable(context);
        }
        NotificationCompat.Builder builder = createTerminalsBuilder();
        // Every builder setting and the post sit inside these checks, so a null drawable or a
        // failed bitmap conversion posts nothing.
        if (iconDrawable != null) {

            Bitmap largeIcon = DrawableUtils.toBitmap(iconDrawable);
            if (largeIcon != null) {
                builder.setContentIntent(intruderIntent);
                builder.setContentTitle(getConnectionTitle(connection));
                builder.setContentText((CharSequence) username);
                builder.setPriority(Notification.PRIORITY_LOW);
                builder.setLargeIcon(largeIcon);
                PendingIntent cancelPendingIntent = PendingIntent.getService(context, buildTerminalNotificationId(connection,
                        historyId), cancelIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(R.drawable.ic_action_close, context.getString(R.string.close), cancelPendingIntent);
                // The same id serves as the close action's request code and is what
                // cancelTerminalNotification computes.
                postNotification(buildTerminalNotificationId(connection, historyId), builder);
            }
        }
    }

    /**
     * Both preferences default to true, and turning either one off suppresses terminal and rule
     * notifications. The summary instead only drops to minimum priority, and only when the
     * expanded preference is off.
     */
    private boolean shouldSuppress(AppPreferences preferences) {
        return !preferences.getBoolean("notification", true)
                || !preferences.getBoolean("expanded_notifications", true);
    }

    /**
     * Returns the alias unless it is null or empty, otherwise the host.
     */
    private String getConnectionTitle(Connection connection) {
        String alias = connection.getAlias();
        if (!TextUtils.isEmpty(alias))
            return alias;
        return connection.getHost();
    }

    /**
     * The rule's type and id must match the ones it was posted with; an id with no notification
     * cancels nothing.
     */
    public void cancelPortForwardingNotification(IPFRule rule) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(ruleNotificationId(rule));
        }
    }

    /**
     * The int id is widened to long before hashing, so it matches the id from
     * showTerminalNotification for the same type and number; e.g. ssh with 42 hashes "ssh42" in
     * both.
     */
    public void cancelTerminalNotification(ActiveConnection activeConnection, int termiusHistoryId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = buildTerminalNotificationId(activeConnection, termiusHistoryId);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    private int buildTerminalNotificationId(Connection connection, long termiusHistoryId) {
        // The decimal id is appended to the enum name, so ids 1 and 12 give "ssh1" and "ssh12".
        return (connection.getType().name() + termiusHistoryId).hashCode();
    }

    /**
     * Posts at once on the high-importance logout channel under the shared fixed id, without
     * checking the notification preferences and with no tap action.
     */
    public void showLogoutNotification(String message) {
        NotificationCompat.Builder builder = createLogoutBuilder();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder.setContentText((CharSequence) message);
        builder.setContentTitle(context.getString(R.string.app_name));
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }
}
