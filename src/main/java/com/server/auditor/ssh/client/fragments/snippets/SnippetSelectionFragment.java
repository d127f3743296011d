/*
 * Builds the selector's rows from the snippets that are not deleted. The items and their titles go
 * into two lists kept in the same order, and both are handed to the base class's createList, which
 * makes the view.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fonts.ListSelectorFragment;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the startup snippet of a host or group from the stored snippets; shared snippets are left
 * out unless the "hide_shared" argument is false.
 */
public class SnippetSelectionFragment extends ListSelectorFragment<SnippetItem> {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments shared snippets are hidden; with arguments the flag defaults to true,
        // so only an explicit false shows them.
        boolean hideShared = getArguments() == null || getArguments().getBoolean("hide_shared", true);
        List<SnippetItem> snippets = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (SnippetDBModel model : AdapterRegistry.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted()) {
            if (hideShared && model.isShared()) {
                continue;
            }
            // Item and title are added together, so index i in both lists refers to the same
            // snippet.
            snippets.add(new SnippetItem(model));
            titles.add(model.getTitle());
        }
        return createList(inflater.getContext(), snippets, titles);
    }
}
