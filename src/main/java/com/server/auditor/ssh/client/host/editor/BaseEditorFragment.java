package com.server.auditor.ssh.client.host.editor;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ui.layout.ScrollBgLayoutFragment;

/**
 * Base of the screens that edit one item (a proxy, snippet, variable or port knocking): the form
 * scrolls on the coloured background and the save action in the options menu works while the
 * form is not empty. Subclasses watch their fields and call invalidateOptionsMenu on changes.
 */
public abstract class BaseEditorFragment extends ScrollBgLayoutFragment {

    public abstract boolean isNameEmpty();

    public abstract void addTextWatcher();

    protected abstract void saveGroup();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu is never called and no save action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called once the view exists, so subclasses can find their fields in it.
        addTextWatcher();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.editor_save_menu, menu);
        // The menu is rebuilt on every invalidateOptionsMenu, so the save state follows
        // isNameEmpty after each edit.
        EditorMenu.enableSave(this, menu, !isNameEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            saveGroup();
            // Returning true consumes the selection so nothing else handles save.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected View setColoredBackground(View view) {
        return wrapContent(view);
    }
}
