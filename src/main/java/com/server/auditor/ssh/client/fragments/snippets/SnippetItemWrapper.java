/*
 * Takes a snippet item in its constructor but keeps no state.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.SnippetItem;

public final class SnippetItemWrapper {

    public SnippetItemWrapper(SnippetItem item) {
    }
}
