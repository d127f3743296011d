package com.server.auditor.ssh.client.utils.connection;

import android.text.SpannableStringBuilder;

import com.server.auditor.ssh.client.models.Host;

/**
 * The second line of a host row: its connection info (protocol, users, tags) with the search terms
 * highlighted.
 */
public class FooterFormatter {

    /**
     * Builds a new ConnectionInfoFormatter for every row and passes the search terms on unchanged.
     */
    public SpannableStringBuilder format(Host host, String... searchTerms) {
        return new ConnectionInfoFormatter().getHighlightedInfo(host, searchTerms);
    }
}
