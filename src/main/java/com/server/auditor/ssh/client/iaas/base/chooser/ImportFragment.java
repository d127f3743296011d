/*
 * Builds the import settings screen: a parent-group editor and a tags editor, both bound to one
 * HostEditModel, placed with content that each subclass adds through initContent. onCreateView
 * sets up the editors, lets the subclass add its content and wraps the result. onViewCreated then
 * loads the model's group and tags into the editors, so whatever the model holds at that point is
 * what the user sees.
 */
package com.server.auditor.ssh.client.iaas.base.chooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.host.editor.HostEditModel;
import com.server.auditor.ssh.client.ui.layout.ScrollBgLayoutFragment;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

public abstract class ImportFragment<T> extends ScrollBgLayoutFragment implements CountProvider {
    protected String defaultGroupName = "Default group";
    protected String defaultTags = "Default tags";
    private ParentGroupEditorLayout parentGroupEditor;
    private TagsEditorLayout tagsEditor;
    protected HostEditModel hostEditModel = new HostEditModel();

    private void initEditors(View contentView) {
        parentGroupEditor = (ParentGroupEditorLayout) contentView.findViewById(R.id.parent_group_editor_layout);
        parentGroupEditor.setListeners(getFragmentManager(), null, null);
        // A missing group, or one whose database id is 0, leaves the editor with no current group
        // id.
        parentGroupEditor.setCurrentGroupId(hostEditModel.group == null || hostEditModel.group.getIdInDatabase() == 0 ?
                null : hostEditModel.group.getIdInDatabase());
        tagsEditor = (TagsEditorLayout) contentView.findViewById(R.id.tags_editor_layout);
        tagsEditor.setFragmentManager(getFragmentManager());
        tagsEditor.setHostEditModel(hostEditModel);
    }

    protected void setProgressVisible(boolean visible) {
        // The progress view is looked up in the activity's layout, not this fragment's, so the
        // hosting activity must contain R.id.progress.
        View progress = getActivity().findViewById(R.id.progress);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.cloud_import_fragment, container, false);
        initEditors(view);
        initContent(inflater, view);
        return wrapContent(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the editors found in initEditors are already set.
        parentGroupEditor.setHostEditModel(hostEditModel);
        parentGroupEditor.setParentGroup(hostEditModel.group);
        tagsEditor.setSelectedTags(hostEditModel.tags);
    }

    protected abstract void initContent(LayoutInflater inflater, View view);
}
