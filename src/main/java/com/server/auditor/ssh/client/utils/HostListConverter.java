/*
 * Converts lists of host ids to and from a space-separated string, so that a selection can be
 * passed around as text. The writers append every id followed by one space. The readers split on
 * single spaces and either return the ids or load each host from the database, filling in a
 * default SSH port.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;

import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class HostListConverter {
    /**
     * For hosts with ids 3 and 7 this gives "3 7 ", with a trailing space. A null or empty list
     * gives "".
     */
    public static String hostIdsToString(List<Host> checkedHosts) {
        String checkedHostsIds = "";
        if (checkedHosts != null) {
            if (!checkedHosts.isEmpty()) {
                for (Host host : checkedHosts) {
                    checkedHostsIds = checkedHostsIds.concat(String.valueOf(host.getId())).concat(" ");
                }
            }
        }
        return checkedHostsIds;
    }

    /**
     * Uses the same layout as hostIdsToString, but starts from raw ids.
     */
    public static String idListToString(ArrayList<Long> checkedHosts) {
        String checkedHostsIds = "";
        if (checkedHosts != null) {
            if (!checkedHosts.isEmpty()) {
                for (Long hostId : checkedHosts) {
                    checkedHostsIds = checkedHostsIds.concat(String.valueOf(hostId)).concat(" ");
                }
            }
        }
        return checkedHostsIds;
    }

    /**
     * Returns null for empty input. String.split drops the trailing empty token, so "3 7 " yields
     * the tokens "3" and "7". Two spaces in a row would produce an empty token, which makes
     * Long.parseLong throw.
     */
    public static ArrayList<Host> stringToHosts(String hostsString) {
        if (TextUtils.isEmpty(hostsString)) {
            return null;
        }

        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();

        String[] hostIdsStrings = hostsString.split(" ");
        ArrayList hostsList = new ArrayList<>();

        for (String hostIdsString : hostIdsStrings) {
            BaseConnection host = hostsDBAdapter.getApplicationModel(Long.parseLong(hostIdsString));
            // Ids with no stored host are skipped, so the list can be shorter than the input.
            if (host != null) {
                // The group's settings are merged in before the port check, so a port inherited
                // from the group takes priority over the default.
                TerminalConnectionManager.mergeGroupConfig(host);
                if (host.getSshProperties() != null) {
                    // A port that is null or 0 is set to 22 on the loaded model.
                    if (host.getSshProperties().getPort() == null || host.getSshProperties().getPort() == 0) {
                        host.getSshProperties().setPort(22);
                    }
                }

                hostsList.add(host);
            }
        }

        return hostsList;
    }

    /**
     * Unlike stringToHosts, empty input gives an empty list, not null. A non-numeric token makes
     * Long.valueOf throw NumberFormatException.
     */
    public static ArrayList<Long> parseIdList(String strWithListIndices) {
        if (TextUtils.isEmpty(strWithListIndices)) {
            return new ArrayList<>();
        }

        String[] hostIdsStrings = strWithListIndices.split(" ");
        ArrayList<Long> hostsIds = new ArrayList<>();

        for (String hostIdsString : hostIdsStrings) {
            hostsIds.add(Long.valueOf(hostIdsString));
        }

        return hostsIds;
    }
}
