package com.server.auditor.ssh.client.screens.tags.picker;

import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.List;

/**
 * Picking tags from the stored list: the listener hears the whole list, with each tag's selected
 * flag, after every change.
 */
public final class TagPicker {

    /**
     * No instances: the class only holds the listener type.
     */
    private TagPicker() {
    }

    public interface TagSelectionListener {
        void onSelectionChanged(List<TagDBModel> tags);
    }
}
