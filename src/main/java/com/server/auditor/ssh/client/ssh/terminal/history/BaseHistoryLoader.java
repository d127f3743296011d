package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.List;

/**
 * Keeps the last delivered result so that restarting the loader can show it again without loading.
 */
class BaseHistoryLoader extends f.j.b.a<List<SnippetItem>> {
    private List<SnippetItem> cachedData;

    BaseHistoryLoader(Context context) {
        super(context);
    }

    @Override public void b(List<SnippetItem> data) {
        if (i()) return;
        cachedData = data;
        if (j()) super.b(data);
    }

    @Override protected void o() {
        q();
        if (cachedData != null) {
            cachedData = null;
        }
    }

    @Override protected void p() {
        // The cached result is delivered first, and a reload starts only when content changed or
        // nothing is cached.
        if (cachedData != null) {
            b(cachedData);
        }
        if (v() || cachedData == null) {
            f();
        }
    }

    @Override protected void q() {
        c();
    }
}
