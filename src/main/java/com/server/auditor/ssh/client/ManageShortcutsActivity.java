/*
 * Shows the shortcuts management screen: it applies the stored theme, inflates the drawer layout
 * with its drawer locked shut, sets up a tinted toolbar with an up arrow, and places a new
 * ShortcutsFragment into the content frame.
 */
package com.server.auditor.ssh.client;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.shortcuts.ShortcutsFragment;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarTinter;

/*
    Activity which is used for managing shortcuts.
 */
public class ManageShortcutsActivity extends SshBaseFragmentActivity {

    /**
     * Tints the toolbar with the color resolved from the current theme's toolbarElementColor
     * attribute before installing it as the action bar. The up arrow is enabled only when an
     * action bar exists.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarTinter.tintToolbar(toolbar, ThemeUtils.resolveThemeAttribute(this, R.attr.toolbarElementColor));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the views are
        // inflated with the stored theme.
        ThemeUtils.setThemeById(this, TermiusStorage.getInstance().getThemeId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is locked closed so a swipe cannot open the navigation drawer on this screen.
        // If the layout has no drawer, this step is skipped.
        if (drawerLayout != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        setupToolbar();

        ShortcutsFragment shortcutsFragment = new ShortcutsFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, shortcutsFragment);
        transaction.commit();
    }
}
