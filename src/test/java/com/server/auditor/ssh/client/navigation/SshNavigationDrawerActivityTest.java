package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each section of the drawer's menus opens its screen in the running main activity. */
@RunWith(RobolectricTestRunner.class)
public class SshNavigationDrawerActivityTest {

    /** A fresh install stores no lock: the PIN screen that the start opens closes by itself over the hosts. */
    @Test
    public void aFreshInstallStartsUnlockedOnTheHosts() {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        Intent pin = DrawerStart.started(drawer, PinScreenActivity.class);
        assertTrue(Robolectric.buildActivity(PinScreenActivity.class, pin).setup().get().isFinishing());
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BucketListFragment);
    }

    @Test(timeout = 240000)
    public void eachDrawerSectionOpensItsScreen() {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        Set<Class<?>> screens = new HashSet<>();
        int sections = 0;
        for (int menuView : new int[] {R.id.nav_view, R.id.nav_view_bottom}) {
            Menu menu = ((NavigationView) drawer.findViewById(menuView)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // The themes item recreates the activity; the account items open other activities.
                if (!item.isVisible() || item.getItemId() == R.id.themes_nav_item || item.getItemId() == R.id.create_account_item) {
                    continue;
                }
                DrawerStart.open(drawer, item.getItemId());
                Fragment shown = drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                assertTrue(item.getTitle() + " shows nothing", shown != null && shown.getView().isShown());
                screens.add(shown.getClass());
                sections++;
            }
        }
        assertEquals(sections, screens.size());
    }
}
