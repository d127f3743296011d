/*
 * Holds the current search query as a plain string, starting empty; changes are not observable, so
 * readers must read it again.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.ViewModel;

public final class SearchViewModel extends ViewModel {
    private String query = "";

    public final String getQuery() {
        return this.query;
    }

    public final void setQuery(String str) {
        this.query = str;
    }
}
