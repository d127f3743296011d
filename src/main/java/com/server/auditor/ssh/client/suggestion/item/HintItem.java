/*
 * A query-completion hint row that shows a suggested query with its untyped tail in italics and
 * returns the typed query as its title. It has no connection, icon or detail, and matches accepts
 * every query, so whether it appears depends only on whoever adds it.
 */
package com.server.auditor.ssh.client.suggestion.item;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.server.auditor.ssh.client.icons.OsIcon;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.SpannableUtils;

class HintItem extends SuggestionItem {

    /**
     * The typed query, returned as the title; the suggested text lives only in the display text.
     */
    private final String query;

    HintItem(String itemQuery, int pos, String queryString) {
        super(pos, "");

        SpannableString spannableString = new SpannableString(itemQuery);
        // Italicizes only the suggested tail: for query "ssh" and hint "ssh root", characters 3 to
        // 8 (" root") become italic. A hint that does not start with the query gets no italic
        // span.
        if (itemQuery.startsWith(queryString)) {
            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), queryString.length(),
                    itemQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The query is then highlighted as the single search term on top of the italic span, and
        // the result becomes the display text that getSubtitle returns.
        setDisplayText(SpannableUtils.highlightWithSeparator(new String[]{queryString}, "", 1,
                spannableString));

        this.query = queryString;
    }

    @Override
    public String getTitle() {
        return this.query;
    }

    @Override
    public Connection getConnection() {
        return null;
    }

    @Override
    public OsIcon getIcon() {
        return null;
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

    @Override
    public boolean isHint() {
        return true;
    }
}
