package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.server.auditor.ssh.client.R;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher hands on to the main activity once its start tasks are done; the drawer shows its menu. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * What a device does for the program and Robolectric does not by itself: installs the content
     * providers that the manifest names (Firebase starts from its init provider and the project's
     * google-services values), and binds the session service that the program binds.
     */
    public static void startHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        Intent bind = new Intent(app, SessionStorageService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                Robolectric.buildService(SessionStorageService.class, bind).create().get().onBind(bind));
    }

    /** Starts the launcher and returns the main activity that it hands on to. */
    public static SshNavigationDrawerActivity startDrawer() throws Exception {
        startHost();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        for (int second = 0; second < 10 && next == null; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the launcher started nothing", next);
        assertEquals(SshNavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
        SshNavigationDrawerActivity drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return drawer;
    }

    @Test(timeout = 120000)
    public void theLauncherStartsTheDrawer() throws Exception {
        assertNotNull(startDrawer().findViewById(R.id.nav_view));
    }
}
