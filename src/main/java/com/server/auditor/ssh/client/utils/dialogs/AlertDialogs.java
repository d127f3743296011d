/*
 * Fills one AlertDialog.Builder with the title, message, icon and cancelable flag of a given
 * prompt and returns that same builder. Callers then add buttons and create or show the dialog.
 * Every method writes into the single stored builder, so anything a method leaves unset keeps what
 * an earlier call on the same instance put there, such as an icon, a title or the cancelable flag.
 * Text comes from string resources, through either the builder's context or the shared adapter
 * registry's resources.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

public class AlertDialogs {

    private AlertDialog.Builder builder;

    public AlertDialogs(AlertDialog.Builder builder) {
        setBuilder(builder);
    }

    /**
     * Cancelable, so the back key closes the dialog without a button press.
     */
    public AlertDialog.Builder wirelessConnecting() {
        builder.setTitle(R.string.title_promt_wireless_connecting).setIcon(R.drawable.ic_warning_grey600_36dp)
                .setMessage(R.string.promt_wireless_connecting)
                .setCancelable(true);
        return builder;
    }

    /**
     * hostNames is passed as a format argument into the message resource, so it appears wherever
     * the resource places it.
     */
    public AlertDialog.Builder addToGroupError(String hostNames) {
        builder.setTitle(R.string.title_promt_add_to_group_error)
                .setMessage(builder.getContext().getString(R.string.promt_add_to_group_some_hosts_error, hostNames))
                .setCancelable(false);
        return builder;
    }

    public AlertDialog.Builder clearRecentConnections() {
        builder.setTitle(R.string.title_promt_clear_all_recent_connection)
                .setMessage(R.string.promt_clear_all_recent_connection)
                .setCancelable(false);
        return builder;
    }

    public AlertDialog.Builder removeHosts() {
        builder.setTitle(R.string.title_promt_remove_hosts)
                .setMessage(R.string.promt_remove_hosts)
                .setCancelable(false);
        return builder;
    }

    public AlertDialog.Builder parsePrivateKeyAlert() {
        builder.setTitle(R.string.title_alert_parse_private_key).setIcon(R.drawable.ic_warning_grey600_36dp)
                .setMessage(R.string.alert_parse_private_key)
                .setCancelable(false);
        return builder;
    }

    public AlertDialog.Builder logoutAlert() {
        builder.setTitle(R.string.logout_alert_title).setIcon(R.drawable.ic_warning_grey600_36dp)
                .setMessage(R.string.logout_alert_message)
                .setCancelable(false);
        return builder;
    }

    public  AlertDialog.Builder deleteGroupAlert() {
        builder.setTitle(R.string.dialog_title_delete_group)
               .setMessage(R.string.dialog_message_delete_group)
               .setIcon(R.drawable.ic_warning_grey600_36dp).setCancelable(true);

        return builder;
    }

    public AlertDialog.Builder getBuilder() {
        return builder;
    }

    public AlertDialog.Builder temporarilyLocked() {
        builder.setTitle(R.string.temporarily_locked).setIcon(R.drawable.ic_warning_grey600_36dp)
               .setMessage(R.string.temporarily_locked_message);
        return builder;
    }

    public AlertDialog.Builder addToGroup(String groupName, String hostName) {
        builder.setTitle(R.string.title_promt_add_to_group)
               .setMessage(builder.getContext().getString(R.string.promt_add_to_group, groupName, hostName))
               .setCancelable(false);
        return builder;
    }

    /**
     * countHosts fills both the title and the message. The message also receives the group name as
     * its second argument.
     */
    public AlertDialog.Builder addToGroupSomeHosts(int countHosts, String groupName) {
        String updatedTitle = builder.getContext().getString(R.string.title_promt_add_to_group_some_hosts, countHosts);
        String updatedMessage = builder.getContext().getString(R.string.promt_add_to_group_some_hosts, countHosts, groupName);
        builder.setTitle(updatedTitle)
               .setMessage(updatedMessage)
               .setCancelable(false);
        return builder;
    }

    /**
     * Only the message is set here, so the title and icon are whatever the builder already holds.
     * The text is the resource string, a space, the host name and "?".
     */
    public AlertDialog.Builder deleteRecentConnection(String hostName) {
        String message = AdapterRegistry.getInstance().getResources().getString(R.string.message_delete_recent_connection);

        builder.setMessage(message + " " + hostName + "?")
               .setCancelable(false);

        return builder;
    }

    /**
     * The alias is preferred. The host is used when the alias is null or empty, since
     * TextUtils.isEmpty covers both.
     */
    private String getDisplayName(Connection connection) {
        String connectionDisplayName = connection.getHost();
        if(!TextUtils.isEmpty(connection.getAlias())) {
            connectionDisplayName = connection.getAlias();
        }
        return connectionDisplayName;
    }

    public AlertDialog.Builder reloadData(View view) {
        builder.setTitle(R.string.reload_data)
               .setView(view)
               .setIcon(R.drawable.ic_warning_grey600_36dp)
               .setMessage(R.string.reload_data_warning_message);

        return builder;
    }

    /**
     * Picks the singular or plural message from the connection count and throws
     * IllegalArgumentException for an empty list. With one connection, " - name" is appended on
     * the same line. With several, each name goes on its own line after "\n - ". Example:
     * connections aliased "web" and "db" produce "...\n - web\n - db".
     */
    public AlertDialog.Builder deleteKeyAlert(String sshGlobalKeyLabel, List<Connection> connections) {
        int counAuth=connections.size();
        int idStringRes;

        if(counAuth > 1){
            idStringRes = R.string.delete_key_many_auth_alert_message;
        }else if(counAuth == 1){
            idStringRes = R.string.delete_key_alert_message;
        }else{
            throw new IllegalArgumentException("How can you delete 0 ssh keys?O_o");
        }
        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
        Resources resources = adapterRegistry.getResources();
        // The key label is substituted with String.format, so the chosen resource needs a matching
        // placeholder.
        String alertMessage = String.format(resources.getString(idStringRes), sshGlobalKeyLabel);
        StringBuilder alertAuthMessage = new StringBuilder(alertMessage);
        if(counAuth > 1){
            for (Connection connection : connections) {
                String connectionDisplayName = getDisplayName(connection);
                alertAuthMessage.append("\n - ").append(connectionDisplayName);
            }
        }else {
            alertAuthMessage.append(" - ").append(getDisplayName(connections.get(0)));
        }

        builder.setMessage(alertAuthMessage.toString())
               .setCancelable(true)
               .setIcon(R.drawable.ic_warning_grey600_36dp)
               .setTitle(R.string.delete_key_alert_title);

        return builder;
    }

    /**
     * Replaces the builder that every later call writes into.
     */
    public void setBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
    }
}
