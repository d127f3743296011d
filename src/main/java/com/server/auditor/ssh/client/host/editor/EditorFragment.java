package com.server.auditor.ssh.client.host.editor;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ui.layout.ScrollBgLayoutFragment;

/**
 * Base of the screens that edit a host or its parts (chains, local terminals): the form scrolls
 * on the coloured background and the save action saves the host while the form is not empty.
 */
public abstract class EditorFragment extends ScrollBgLayoutFragment {

    protected abstract void saveHost();

    public abstract boolean isFormEmpty();

    public abstract void setupTextWatcher();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run at all.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the watched fields already exist.
        setupTextWatcher();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.editor_save_menu, menu);
        // Rebuilt on each invalidateOptionsMenu from the watchers, so save tracks isFormEmpty.
        EditorMenu.enableSave(this, menu, !isFormEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            saveHost();
            // Consumes the selection; other items go to the base class.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected View setColoredBackground(View view) {
        return wrapContent(view);
    }
}
