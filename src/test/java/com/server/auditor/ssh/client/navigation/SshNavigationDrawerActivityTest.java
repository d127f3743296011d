package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each section of the drawer's menus opens its screen in the running main activity. */
@RunWith(RobolectricTestRunner.class)
public class SshNavigationDrawerActivityTest {

    @Test(timeout = 240000)
    public void eachDrawerSectionOpensItsScreen() throws Exception {
        SshNavigationDrawerActivity drawer = SplashScreenActivityTest.startDrawer();
        DrawerLayout layout = drawer.findViewById(R.id.drawer_layout);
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
                layout.openDrawer(GravityCompat.START, false);
                menu.performIdentifierAction(item.getItemId(), 0);
                // The drawer switches the section once it has closed.
                layout.closeDrawer(GravityCompat.START, false);
                shadowOf(Looper.getMainLooper()).idle();
                Fragment shown = drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                assertTrue(item.getTitle() + " shows nothing", shown != null && shown.getView().isShown());
                screens.add(shown.getClass());
                sections++;
            }
        }
        assertEquals(sections, screens.size());
    }
}
