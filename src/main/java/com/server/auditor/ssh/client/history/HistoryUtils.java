/*
 * Helpers for history entries. They cover a confirmation dialog that deletes one entry, a builder
 * for a bundle of date and title strings, conversion of database rows to UsedHost objects, and an
 * equality test on connection fields. Deletion depends on login state. When signed out, the row is
 * removed from the main table. When signed in, a cached row with the same remote id is marked,
 * written into the main table and removed from the cache. If no cached row matches, the main-table
 * row is removed.
 */
package com.server.auditor.ssh.client.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.DateTimeUtils;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryUtils {

    /**
     * Both buttons share one listener. Only the positive button deletes, and afterwards it pops
     * the fragment manager's back stack.
     */
    public static void showDeleteDialog(final Fragment fragment, final UsedHost host) {

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        AlertDialogs dialogs = new AlertDialogs(builder);
        AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    DbAdapterAbstract lastConnectionDbAdapter =
                            AdapterRegistry.getInstance()
                                    .getLastConnectionDBAdapter();
                    DbAdapterAbstract lastConnectionCacheDbAdapter =
                            AdapterRegistry.getInstance()
                                    .getLastConnectionCacheDBAdapter();
                    // Looked up by the UsedHost's id, so that id must be a local id of the main
                    // table.
                    LastConnectionDbModel lastConnection = (LastConnectionDbModel) lastConnectionDbAdapter.getItemByLocalId(host.getId());
                    if(TermiusStorage.getInstance().isLoggedIn()) {
                        // A host with no cached match is removed from the main table only.
                        LastConnectionDbModel lastConnectionCache = host.getRemoteId() == null ? null
                                : (LastConnectionDbModel) lastConnectionCacheDbAdapter.getItemByRemoteId(host.getRemoteId());
                        if (lastConnectionCache != null) {
                            // Status 2 marks the item as deleted for the next sync
                            lastConnectionCache.setStatus(2);
                            // The marked row is written into the main table and then removed from
                            // the cache by its server id, so afterwards it exists only in the main
                            // table.
                            AdapterRegistry.getInstance()
                                    .getLastConnectionDBAdapter()
                                    .add(lastConnectionCache);
                            lastConnectionCacheDbAdapter.removeItemByRemoteId(lastConnectionCache.getIdOnServer());
                        } else if (lastConnection != null) {
                            lastConnectionDbAdapter.removeItemByLocalId(lastConnection.getId());
                        }
                    } else {
                        lastConnectionDbAdapter.removeItemByLocalId(lastConnection.getId());
                    }
                    fragment.getFragmentManager().popBackStack();
                }
                dialog.cancel();
                dialog.dismiss();
            }
        };

        dialogs.deleteRecentConnection(host.getAlias())
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .create().show();

    }


    /**
     * Puts three strings under fixed keys: the relative date, the clock time, and a title. The
     * title is built from the alias, or from the host when the alias is empty, plus the time and
     * relative date.
     */
    public static Bundle buildHistoryArgs(Context context, Connection host) {
        Bundle bundle = new Bundle();

        Date date = DateTimeUtils.parseUtcDateOrNow(host.getCreatedAt());
        String relativeDate = DateTimeUtils.formatRelativeTime(date.getTime()).toString();
        bundle.putString("relative_date", relativeDate);
        String time = DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_TIME);
        bundle.putString("history_time", time);

        String alias = host.getAlias();
        if (TextUtils.isEmpty(alias)) {
            alias = host.getHost();
        }
        // The resource string is a format whose three slots are filled in order: alias, time,
        // relative date.
        bundle.putCharSequence("history_item_title",
                String.format(context.getString(R.string.history_item_title_related), alias,
                        time, relativeDate));

        return bundle;
    }

    /**
     * Returns one UsedHost per row, in input order; an empty list gives an empty list.
     */
    public static List<UsedHost> toUsedHosts(List<LastConnectionDbModel> lastConnectionList) {
        List<UsedHost> usedHostsList = new ArrayList<>();
        for (LastConnectionDbModel lastConnection: lastConnectionList) {
            UsedHost usedHost = new UsedHost(lastConnection);
            usedHostsList.add(usedHost);
        }
        return usedHostsList;
    }
    
    /**
     * Two rows match when title, user name and host are equal as text, with two nulls counting as
     * equal. Ports must be equal or both null. Every other field is ignored.
     */
    public static boolean isSameConnection(LastConnectionDbModel connection1,
                                           LastConnectionDbModel connection2) {
        if (!TextUtils.equals(connection1.getTitle(), connection2.getTitle())) {
            return false;
        }

        if (!TextUtils.equals(connection1.getUserName(), connection2.getUserName())) {
            return false;
        }

        if (!TextUtils.equals(connection1.getHost(), connection2.getHost())) {
            return false;
        }
        // Ports are compared with equals, so two boxed values holding the same number match. A
        // null port matches only another null.
        if (connection1.getPort() != null) {
            if (!connection1.getPort().equals(connection2.getPort())) {
                return false;
            }
        } else {
            if (connection2.getPort() != null) {
                return false;
            }
        }

        return true;
    }
}
