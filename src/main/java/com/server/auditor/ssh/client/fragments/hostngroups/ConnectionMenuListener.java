/*
 * Click handler that pops up a menu for one host. The menu holds an entry to open a new session,
 * one entry per active terminal connection to that host, and a close entry when any exist. Item
 * ids encode the action: -1 starts a session, -2 disconnects the host's sessions, and any other id
 * is an active connection's id, which reopens that session.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;

public class ConnectionMenuListener implements View.OnClickListener {

    private Host host;

    public ConnectionMenuListener(Host host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        final Context context = v.getContext();
        // Starts at 1 and is bumped for each matching connection, so after the loop it is one more
        // than the number listed.
        int itemNumber = 1;
        PopupMenu popupMenu = new PopupMenu(context, v);
        String newConnection = context.getString(R.string.connect);
        popupMenu.getMenu().add(Menu.NONE, -1, Menu.NONE, newConnection);
        for (ActiveConnection connection : SessionManager.getInstance().getActiveTerminalConnection()) {
            // With a null host nothing matches, leaving only the connect entry.
            if (host != null && connection.getHostId() != null && connection.getHostId().equals(host.getId())) {
                String itemName = connection.getAlias();
                // Without an alias, ssh-type connections show user@host when the URI carries user
                // info, and the host otherwise. Telnet shows the host, and other types keep the
                // empty alias.
                if (TextUtils.isEmpty(itemName)){
                    switch (connection.getType()) {
                        case ssh:
                        case both_ssh_telnet:
                            if (connection.getUri() != null  && !TextUtils.isEmpty(connection.getUri().getUserInfo()))
                                itemName = String.format("%s@%s", connection.getUri().getUserInfo(), connection.getHost());
                            else {
                                itemName = connection.getHost();
                            }
                            break;
                        case telnet:
                            itemName = connection.getHost();
                            break;
                        default:
                    }
                }
                final String title;
                // Entries are told apart by position, so three sessions to web show as web, web
                // (2) and web  (3).
                if (itemNumber > 1) {
                    title = String.format("%s  (%d)", itemName, itemNumber);
                } else {
                    title = String.format("%s", itemName);
                }
                itemNumber++;
                // The connection id is narrowed to int to serve as the item id, so an id of -1 or
                // -2 would be read as a fixed action.
                popupMenu.getMenu().add(Menu.NONE, (int) connection.getId(),
                        Menu.NONE, title);
            }
        }
        if (itemNumber != 1) {
            final String closeConnection;
            // A value of 2 means exactly one connection was listed, so the singular close text is
            // used.
            if (itemNumber == 2) {
                closeConnection = context.getString(R.string.close_connection);
            } else {
                closeConnection = context.getString(R.string.close_all_connection);
            }
            popupMenu.getMenu().add(Menu.NONE, -2, Menu.NONE, closeConnection);
        }


        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == -2) {
                SessionManager.getInstance().disconnectTerminalSession(host);
            } else if (item.getItemId() == -1){
                TerminalConnectionManager.startTerminalSession(context, host);
            }
            else {
                TerminalConnectionManager.openActiveTerminalSession(context, item.getItemId());
            }
            return true;
        });

        popupMenu.show();
    }
}
