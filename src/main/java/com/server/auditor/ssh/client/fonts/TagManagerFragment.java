/*
 * Builds a list of all tags not marked deleted, sorted by their natural order. Each tag whose
 * database id matches one in the list the editor passed in is marked selected. TagAdapter reports
 * changes through a callback that is forwarded to the listener's onTagsSelected. The listener and
 * the selected tags must be set before the view is created.
 */
package com.server.auditor.ssh.client.fonts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.adapters.TagAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stored tags as a list to pick from: the editor's tags start selected, and each tap hands
 * the whole list, with its selected flags, to the editor.
 */
public class TagManagerFragment extends Fragment {

    private TagSelectionListener selectionListener;
    /**
     * Starts empty, so a view made without setSelectionListener shows no tag selected.
     */
    private List<TagDBModel> selectedTags = new ArrayList<>();

    public void setSelectionListener(TagSelectionListener selectionListener, List<TagDBModel> selectedTags) {
        this.selectionListener = selectionListener;
        this.selectedTags = selectedTags;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<TagDBModel> tags = AdapterRegistry.getInstance().getTagDBAdapter().getItemListWhichNotDeleted();
        Collections.sort(tags);
        for (TagDBModel tag : tags) {
            boolean selected = false;
            // Matching is by database id, so the editor's tags need not be the same objects as
            // those just loaded.
            for (TagDBModel selectedTag : selectedTags) {
                selected |= selectedTag.getIdInDatabase() == tag.getIdInDatabase();
            }
            // The flag is set on every loaded tag, true or false, so each row starts in line with
            // the editor's selection.
            tag.setSelected(selected);
        }
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new TagAdapter(tags, changed -> {
            if (selectionListener != null) {
                selectionListener.onTagsSelected(changed);
            }
        }));
        return list;
    }

    public interface TagSelectionListener {
        void onTagsSelected(List<TagDBModel> tags);

        void onTagDeleted(TagDBModel tag);

        void onTagUpdated(TagDBModel tag);
    }
}
