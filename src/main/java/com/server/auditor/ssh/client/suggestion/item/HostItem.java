/*
 * Wraps a Host as a suggestion row: on construction it precomputes the display text, OS icon,
 * group path and tag list, and later matches queries against alias, address, users, URI, group
 * titles and tags. The first field that matches records a MatchType, and getDetail reads that
 * state to choose the footer, so a match must run before getDetail for the footer to reflect the
 * query. Recent-connection items with a stored date show that date as text and the host's name as
 * detail.
 */
package com.server.auditor.ssh.client.suggestion.item;

import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.icons.OsIcon;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.SpannableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HostItem extends SuggestionItem {

    /**
     * The wrapped host, kept as a Connection and cast back to Host wherever host-specific getters
     * are needed.
     */
    private Connection connection;

    /**
     * Set by matchesQuery on each successful match and read by getDetail; stays Unknown until a
     * query matches and is not reset when a later query fails.
     */
    protected MatchType matchType = MatchType.Unknown;
    /**
     * Group titles from the host's own group up through its ancestors, filled once in populate.
     */
    private String[] groupNames;
    private OsIcon icon;
    /**
     * Tag strings copied from UsedHostItem.getTags at construction.
     */
    private String[] tags;

    public HostItem(Host host, int pos) {
        super(pos, "");

        connection = host;
        populate();
    }

    /**
     * An item counts as a recent connection when its title resource, held by SuggestionItem, is
     * the recent-connections string.
     */
    private static boolean isRecentConnection(SuggestionItem item) {
        return R.string.recent_connections == item.getTitleResId();
    }

    /**
     * Checks fields in a fixed order and stops at the first hit: alias, address or ssh/telnet user
     * all count as Alias, then URI, group titles and tags. Alias, URI, group and tag text is
     * lowercased with the English locale before the contains test, while address and users are
     * compared as stored, so a query with uppercase letters cannot match the lowercased fields.
     */
    private boolean matchesQuery(String queryString) {
        Host host = (Host) getConnection();
        if (host.getAlias().toLowerCase(Locale.ENGLISH).contains(queryString) ||
                host.getHost().contains(queryString) ||
                (host.getSshProperties() != null && host.getSshProperties()
                        .getUser() != null && host.getSshProperties().getUser()
                        .contains(queryString)) ||
                (host.getTelnetProperties() != null && host.getTelnetProperties()
                        .getUser() != null && host.getTelnetProperties().getUser()
                        .contains(queryString))
                ) {

            setMatchType(MatchType.Alias);

            return true;
        }

        if (host.getUri() != null && host.getUri().toString()
                .toLowerCase(Locale.ENGLISH).contains(queryString)) {

            setMatchType(MatchType.Uri);
            return true;
        }

        // Skipped for hosts without a group, whose groupNames array is empty anyway.
        if (host.getGroup() != null) {
            for (String group : groupNames) {
                if (group.toLowerCase(Locale.ENGLISH).contains(queryString)) {
                    setMatchType(MatchType.Group);
                    return true;
                }
            }
        }

        for (String tag : tags) {
            if (tag.toLowerCase(Locale.ENGLISH).contains(queryString)) {
                setMatchType(MatchType.Tag);
                return true;
            }
        }

        return false;
    }

    /**
     * Runs once from the constructor; the cached values it sets are not refreshed if the host
     * changes later.
     */
    private void populate() {
        Host host = (Host) getConnection();
        String title = host.getAlias();

        // An empty alias falls back to the host's header text.
        if (TextUtils.isEmpty(title)) {
            title = host.getHeaderText();
        }

        CharSequence displayText;

        // Recent-connection items with a stored date show the formatted date instead of the name.
        if (isRecentConnection(this) && !TextUtils.isEmpty(host.getRecentConnectionDate())) {
            displayText = formatDate(host.getRecentConnectionDate());
        } else {
            displayText = title;
        }

        setDisplayText(displayText);
        icon = OsIconFactory.forOsModelType(host.getOsModelType());
        groupNames = getGroupPath(host);

        // Copies the tag list into an array so matching and getDetail can iterate it.
        List<String> tags = UsedHostItem.getTags(host);
        this.tags = new String[tags.size()];
        tags.toArray(this.tags);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    public void setMatchType(MatchType matchType) {
        this.matchType = matchType;
    }

    /**
     * Example: a host in group "web" whose parent is "prod" yields ["web", "prod"], which the
     * non-detailed footer joins as "web > prod".
     */
    private String[] getGroupPath(Host host) {
        List<String> groupTitles = new ArrayList<>();
        if (host.getGroup() != null) {
            groupTitles.addAll(getGroupTitles(host.getGroup().getIdInDatabase()));
        }

        return groupTitles.toArray(new String[groupTitles.size()]);
    }

    /**
     * Recurses through parent ids via the group database adapter, stopping when an id is null or
     * no group row exists for it.
     */
    private List<String> getGroupTitles(Long groupLocalId) {
        List<String> titles = new ArrayList<>();

        if (groupLocalId != null) {
            GroupDBModel model = AdapterRegistry.getInstance().getGroupDBAdapter()
                    .getItemByLocalId(groupLocalId);
            if (model != null) {
                titles.add(model.getTitle());

                titles.addAll(getGroupTitles(model.getParentGroupId()));
            }
        }

        return titles;
    }

    /**
     * Recent connections show the host's name; in detailed view the match type picks the group
     * path, the tags joined by ", " or the formatted host; otherwise the group path is joined by "
     * > ". The chosen strings are then highlighted with the query words.
     */
    @Override
    public CharSequence getDetail(String[] queryWords, boolean isDetailedView) {
        Host host = (Host) getConnection();

        boolean isRecentConnection = isRecentConnection(this);

        String separator = " > ";

        final String[] detailedView;
        if (isRecentConnection) {
            String title = host.getAlias();
            if (TextUtils.isEmpty(title)) {
                title = host.getHeaderText();
            }

            detailedView = new String[] {title};
            separator = "";
        } else if (isDetailedView) {
            switch (matchType) {
                case Group:
                    detailedView = groupNames;
                    break;

                case Tag:
                    detailedView = tags;
                    separator = ", ";
                    break;

                case Uri:
                case Alias:
                case Unknown:
                default:
                    detailedView = new String[]{formatHost(host)};
                    separator = "";
                    break;
            }
        } else {
            detailedView = getGroupPath(host);
        }

        return SpannableUtils.highlightWithSeparator(queryWords, separator, 1, detailedView);
    }

    @Override
    public OsIcon getIcon() {
        return icon;
    }

    @Override
    public CharSequence getSubtitle(String[] queryWords) {
        return SpannableUtils.highlightWithSeparator(queryWords, "", 1, getDisplayText());
    }

    /**
     * Hosts set up for both ssh and telnet, or with no type, get an "ssh <host>" title; other
     * types use the shared connection title.
     */
    @Override
    public String getTitle() {
        if (getConnection().getType() != ConnectionType.both_ssh_telnet && getConnection().getType() != ConnectionType.none){
            return getConnectionTitle(getConnection());
        }
        return String.format("ssh %s",  getConnection().getHost());
    }

    @Override
    public boolean matches(String queryString) {
        return matchesQuery(queryString);
    }

    private enum MatchType {
        Alias, Uri, Group, Tag, Unknown,
    }
}
