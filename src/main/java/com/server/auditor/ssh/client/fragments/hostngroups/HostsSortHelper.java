/*
 * Sorts host and group lists with comparators picked by the sort type saved under the
 * hosts_sort_type preference, with ByName as the default. The preference is read again on each
 * call, so a changed setting applies to the next sort. ByName uses the alias and title
 * comparators, and ByDate uses the interaction and id comparators.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.adapters.common.comparators.GroupIdComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.GroupTitleComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.HostAliasComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.HostInteractionComparator;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.sort.SortType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostsSortHelper {

    /**
     * Used as the default when no sort type has been saved.
     */
    public static final SortType sortType = SortType.ByName;

    private static final Map<SortType, Comparator<Host>> hostComparators = new HashMap<>();
    private static final Map<SortType, Comparator<GroupDBModel>> groupComparators = new HashMap<>();

    static {
        hostComparators.put(SortType.ByName, new HostAliasComparator());
        hostComparators.put(SortType.ByDate, new HostInteractionComparator());

        groupComparators.put(SortType.ByName, new GroupTitleComparator());
        groupComparators.put(SortType.ByDate, new GroupIdComparator());
    }

    public static Comparator<GroupDBModel> getGroupComparator() {
        // Only ByName and ByDate are registered in the maps, so any other SortType gives null
        // here.
        return groupComparators.get(getSortType());
    }

    public static Comparator<Host> getHostComparator() {
        return hostComparators.get(getSortType());
    }

    public static SortType getSortType() {
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // SortType constant.
        return SortType.valueOf(TermiusStorage.getInstance().getPreferences().getString("hosts_sort_type", sortType.name()));
    }

    public static void sortGroups(List<GroupDBModel> groups) {
        Collections.sort(groups, getGroupComparator());
    }

    public static void sortHosts(List<Host> hosts) {
        Collections.sort(hosts, getHostComparator());
    }

}
