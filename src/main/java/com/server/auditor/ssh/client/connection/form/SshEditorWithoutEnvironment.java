/*
 * SSH editor that builds the same views but keeps the environment-variables editor hidden.
 */
package com.server.auditor.ssh.client.connection.form;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public class SshEditorWithoutEnvironment extends SshEditor {
    public SshEditorWithoutEnvironment(Context context, FragmentManager fragmentManager, GroupDBModel group, View view) {
        super(context, fragmentManager, group, view);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // Hidden after the parent's initViews, because that call is what assigns this field.
        environmentVariablesEditor.setVisibility(View.GONE);
    }
}
