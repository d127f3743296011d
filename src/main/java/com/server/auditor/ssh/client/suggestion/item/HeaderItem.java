/*
 * A section header row that carries only the id and title given to SuggestionItem, with isHeader
 * returning true so the adapter inflates a header view. Every content accessor throws
 * UnsupportedOperationException, so callers must test isHeader before asking for title,
 * connection, icon, detail or subtitle. matches rejects every query.
 */
package com.server.auditor.ssh.client.suggestion.item;

import com.server.auditor.ssh.client.icons.OsIcon;
import com.server.auditor.ssh.client.models.connections.Connection;

public class HeaderItem extends SuggestionItem {
    public HeaderItem(int id, String title) {
        super(id, title);
    }

    @Override
    public String getTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Connection getConnection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public OsIcon getIcon() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CharSequence getDetail(String[] queryWords, boolean isDetailedView) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CharSequence getSubtitle(String[] queryWords) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean matches(String queryString) {
        return false;
    }

    @Override
    public boolean isHeader() {
        return true;
    }
}
