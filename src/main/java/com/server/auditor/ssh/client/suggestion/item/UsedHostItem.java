/*
 * A suggestion row for a recorded past connection: the shown text is the formatted creation date,
 * the detail is the formatted host, and the icon is the default OS icon for every instance. Only
 * the connection's URI is searched when matching, unlike HostItem, which also checks alias,
 * address, users, groups and tags.
 */
package com.server.auditor.ssh.client.suggestion.item;

import com.server.auditor.ssh.client.icons.OsIcon;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.SpannableUtils;

import java.util.Locale;

class UsedHostItem extends SuggestionItem {

    private Connection connection;

    /**
     * Single-element array holding the formatted host, highlighted as the detail.
     */
    private final String[] hosts;
    private final OsIcon icon;

    public UsedHostItem(UsedHost usedHost, int pos) {
        super(pos, "");

        connection = usedHost;
        hosts = new String[] {formatHost(usedHost)};
        setDisplayText(formatDate(usedHost.getCreatedAt()));
        icon = OsIconFactory.DEFAULT_ICON;
    }

    @Override
    public String getTitle() {
        // Connections of type both_ssh_telnet use the bare host as title; every other type, none
        // included, uses the shared connection title.
        if (getConnection().getType() != ConnectionType.both_ssh_telnet){
            return getConnectionTitle(getConnection());
        }
        return  getConnection().getHost();
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public OsIcon getIcon() {
        return icon;
    }

    @Override
    public CharSequence getDetail(String[] queryWords, boolean isDetailedView) {
        return SpannableUtils.highlightWithSeparator(queryWords, "", 1, hosts);
    }

    @Override
    public CharSequence getSubtitle(String[] queryWords) {
        return SpannableUtils.highlightWithSeparator(queryWords, "", 1, getDisplayText());
    }

    @Override
    public boolean matches(String queryString) {
        // Connections without a URI never match; otherwise the lowercased URI is tested for the
        // query as a substring.
        Connection connection = getConnection();
        return connection.getUri() != null &&
                connection.getUri().toString().toLowerCase(Locale.ENGLISH).contains(queryString);
    }
}
