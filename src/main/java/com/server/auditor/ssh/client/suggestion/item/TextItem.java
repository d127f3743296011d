/*
 * A fixed text row whose title, shown text and icon colour come from the constructor; it has no
 * connection or detail, and matches accepts every query.
 */
package com.server.auditor.ssh.client.suggestion.item;

import com.server.auditor.ssh.client.icons.OsIcon;
import com.server.auditor.ssh.client.models.connections.Connection;

public class TextItem extends SuggestionItem {

    /**
     * Colour resource wrapped into a new OsIcon on every getIcon call.
     */
    private final int colorRes;
    private final String text;

    public TextItem(String title, int colorRes, Integer pos, String text) {
        super(pos, title);

        this.colorRes = colorRes;
        this.text = text;
    }

    /**
     * Returns the text argument, not the title passed to SuggestionItem.
     */
    @Override
    public String getTitle() {
        return text;
    }

    @Override
    public Connection getConnection() {
        return null;
    }

    @Override
    public OsIcon getIcon() {
        return new OsIcon(colorRes);
    }

    @Override
    public CharSequence getDetail(String[] queryWords, boolean isDetailedView) {
        return "";
    }

    @Override
    public CharSequence getSubtitle(String[] queryWords) {
        return getDisplayText();
    }

    @Override
    public boolean matches(String queryString) {
        return true;
    }
}
