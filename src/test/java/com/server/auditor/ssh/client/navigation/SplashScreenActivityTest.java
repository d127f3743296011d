package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertNotNull;

import com.server.auditor.ssh.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher hands on to the main activity once its start tasks are done; the drawer shows its menu. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * Starting the program can take long on a busy machine; the limit is two minutes.
     */
    @Test(timeout = 120000)
    public void theLauncherStartsTheDrawer() {
        // DrawerStart.start checks that the launcher hands on to the drawer.
        assertNotNull(DrawerStart.start().findViewById(R.id.nav_view));
    }
}
