package com.server.auditor.ssh.client.ssh.terminal.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SnippetSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The side panel page of the saved snippets. A tap hands the snippet to the select listener; a long
 * press starts selecting, and while items are selected a tap toggles them.
 */
public class TerminalSnippetsFragment extends Fragment implements SidePanel {

    private final HistoryCommandsAdapter adapter = new HistoryCommandsAdapter(this::onItemClick, this::onItemLongClick);
    private final List<SnippetItem> snippets = new ArrayList<>();
    private SnippetSelectListener selectListener;

    public void setSelectListener(SnippetSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.addItemDecoration(new RecyclerDividerDecoration(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<List<SnippetItem>>() {
            @NonNull
            @Override
            public Loader<List<SnippetItem>> onCreateLoader(int id, @Nullable Bundle args) {
                return new BaseHistoryLoader(requireContext()) {
                    @Override
                    public List<SnippetItem> loadInBackground() {
                        return AdapterRegistry.getInstance().getSnippetDBAdapter().getAllSnippetItems();
                    }
                };
            }

            @Override
            public void onLoadFinished(@NonNull Loader<List<SnippetItem>> loader, List<SnippetItem> data) {
                snippets.clear();
                snippets.addAll(data);
                clearSearch();
            }

            @Override
            public void onLoaderReset(@NonNull Loader<List<SnippetItem>> loader) {
                snippets.clear();
                clearSearch();
            }
        });
    }

    /** Shows every snippet again. */
    public void clearSearch() {
        adapter.setItems(new ArrayList<>(snippets));
        adapter.notifyDataSetChanged();
    }

    private void onItemClick(int position) {
        if (adapter.isSelectionMode()) {
            adapter.toggleSelection(position);
            adapter.notifyDataSetChanged();
        } else if (selectListener != null) {
            selectListener.onSnippetSelected(adapter.getItem(position));
        }
    }

    private boolean onItemLongClick(int position) {
        adapter.toggleSelection(position);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public int getCount() {
        return R.string.snippets_title;
    }

    @Override
    public boolean isItemSelected(int position) {
        return adapter.isSelected(position);
    }

    @Override
    public void clearSelection() {
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void selectAll() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.select(i);
        }
        adapter.notifyDataSetChanged();
    }
}
