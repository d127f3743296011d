/*
 * Applies the stored theme, shows the drawer layout with its drawer locked shut, and places one
 * SnippetExecutionFragment in the content frame. The intent extras decide which factory builds
 * that fragment. A host id list means the snippet runs on those hosts, with an extension flag.
 * Without one, the session id list is passed on instead.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.connections.SnippetExecutionFragment;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarTinter;

import java.util.ArrayList;

/**
 * Runs a snippet, started from the snippets list: on new sessions of the picked hosts, or typed
 * into sessions that are already open.
 */
public class SnippetProcessingActivity extends SshBaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView, so the layout is inflated with the stored
        // theme.
        ThemeUtils.setThemeById(this, TermiusStorage.getInstance().getThemeId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // Locking the drawer closed keeps it from being swiped open on this screen; the null check
        // covers a layout without a drawer.
        if (drawerLayout != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is tinted with the theme's toolbarElementColor before it becomes the action
        // bar.
        ToolbarTinter.tintToolbar(toolbar, ThemeUtils.resolveThemeAttribute(this, R.attr.toolbarElementColor));
        setSupportActionBar(toolbar);
        // This runs only on first creation; after recreation the fragment manager restores the
        // existing fragment, so a fresh one does not replace the run already under way.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, createExecutionFragment(getIntent()))
                    .commit();
        }
    }

    private static SnippetExecutionFragment createExecutionFragment(Intent intent) {
        SnippetItem snippetItem = intent.getParcelableExtra("snippet_processing_snippet_item");
        ArrayList<Integer> hostIds = intent.getIntegerArrayListExtra("snippet_processing_host_ids_list");
        // When a host id list is present it wins, even if session ids are also set; the extension
        // flag is false when its extra is absent.
        if (hostIds != null) {
            boolean extension = intent.getBooleanExtra("snippet_processing_add_extension", false);
            return SnippetExecutionFragment.newInstance(snippetItem, extension, hostIds);
        }
        // Without host ids, the session id list is passed as read, and it is null when that extra
        // is missing.
        return SnippetExecutionFragment.newInstance(snippetItem,
                intent.getIntegerArrayListExtra("snippet_processing_session_ids_list"));
    }
}
