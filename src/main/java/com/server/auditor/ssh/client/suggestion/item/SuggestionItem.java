package com.server.auditor.ssh.client.suggestion.item;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.icons.OsIcon;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the suggestion list. The section is the string resource of the header the row sits
 * under; it doubles as the colour key that groups adjacent rows. The display text starts as the
 * title given here.
 */
public abstract class SuggestionItem {

    private final int section;
    private CharSequence displayText;

    /**
     * The section is unboxed here, so a null section throws NullPointerException.
     */
    SuggestionItem(Integer section, String title) {
        this.section = section;
        this.displayText = title;
    }

    public abstract String getTitle();

    public abstract Connection getConnection();

    public abstract OsIcon getIcon();

    public abstract CharSequence getDetail(String[] queryWords, boolean isDetailedView);

    public abstract CharSequence getSubtitle(String[] queryWords);

    public abstract boolean matches(String queryString);

    public boolean isHeader() {
        return false;
    }

    public boolean isHint() {
        return false;
    }

    public int getColorRes() {
        return section;
    }

    public int getTitleResId() {
        return section;
    }

    public CharSequence getDisplayText() {
        return displayText;
    }

    public void setDisplayText(CharSequence displayText) {
        this.displayText = displayText;
    }

    /**
     * Only the display text changes. getTitle is unaffected.
     */
    public void setTitle(String title) {
        setDisplayText(title);
    }

    /** A stored UTC time ("yyyy-MM-dd HH:mm:ss", or ISO with a 'T') as a relative day. */
    CharSequence formatDate(String date) {
        // Every 'T' becomes a space, so ISO text takes the stored form. A null date is passed on
        // as null.
        return DateTimeUtils.formatRelativeTime(
                DateTimeUtils.parseUtcDateOrNow(date == null ? null : date.replace('T', ' ')).getTime());
    }

    /** user@host[:port] from the connection's URI, or the bare host when it has none. */
    String formatHost(Connection connection) {
        // Without a URI there is no user or port, only the host.
        return connection.getUri() == null ? connection.getHost()
                : ConnectionUtils.formatUriHost(connection.getUri());
    }

    /** The command that opens the connection, e.g. "ssh root@example:2222". */
    String getConnectionTitle(Connection connection) {
        // Local connections show just their alias, with no command word.
        if (connection.getType() == ConnectionType.local) {
            return connection.getAlias();
        }
        // Only an ssh connection can show as mosh.
        boolean mosh = connection.getType() == ConnectionType.ssh
                && connection.getSafeSshProperties().isUseMosh();
        // The command word is the type's enum constant name.
        return String.format("%s %s", mosh ? "mosh" : connection.getType().name(), formatHost(connection));
    }

    /** Titles of the tags linked to the stored host; links marked deleted (status 2) are left out. */
    static List<String> getTags(Host host) {
        // A host with no live tag links gives an empty list.
        List<String> titles = new ArrayList<>();
        List<TagHostDBModel> links = AdapterRegistry.getInstance().getTagHostDBAdapter()
                .getItemList("host_id=? AND status!=?", new String[]{String.valueOf(host.getId()), "2"});
        for (TagHostDBModel link : links) {
            TagDBModel tag = AdapterRegistry.getInstance().getTagDBAdapter().getItemByLocalId(link.getTagId());
            // A link whose tag is not found locally is skipped.
            if (tag != null) {
                titles.add(tag.getTitle());
            }
        }
        return titles;
    }
}
