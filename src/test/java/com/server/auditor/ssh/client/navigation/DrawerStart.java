package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the program from its launcher, and opens drawer sections as a user does. */
public final class DrawerStart {

    /**
     * What a device does for the program and Robolectric does not by itself: installs the content
     * providers that the manifest names (Firebase starts from its init provider and the project's
     * google-services values), and binds the session service that the program binds.
     */
    public static void host() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // A test is a fresh start of the program: no session service of an earlier test is bound.
        SessionManager.getInstance().clearSessionStorageServiceBinder();
        Intent bind = new Intent(app, SessionStorageService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                Robolectric.buildService(SessionStorageService.class, bind).create().get().onBind(bind));
    }

    /** Starts the launcher and returns the main activity that it hands on to. */
    public static SshNavigationDrawerActivity start() {
        host();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        // The start tasks' callbacks may come from other threads, which a busy machine slows down.
        for (int second = 0; second < 30 && next == null; second++) {
            idle(1);
            next = shadowOf(splash).getNextStartedActivity();
            try {
                Thread.sleep(next == null ? 200 : 0);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("the launcher started nothing", next);
        assertEquals(SshNavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
        SshNavigationDrawerActivity drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class, next).setup().get();
        idle(1);
        return drawer;
    }

    /** Taps an item of either drawer menu; the section shows once the drawer has closed. */
    public static void open(SshNavigationDrawerActivity drawer, int navItem) {
        DrawerLayout layout = drawer.findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.START, false);
        NavigationView top = drawer.findViewById(R.id.nav_view);
        (top.getMenu().findItem(navItem) != null ? top : (NavigationView) drawer.findViewById(R.id.nav_view_bottom))
                .getMenu().performIdentifierAction(navItem, 0);
        // Robolectric draws no frames, so the drawer's closing slide is ended at once.
        layout.closeDrawer(Gravity.START, false);
        idle(2);
    }

    /** The next activity started from the given one, past those that the activity callbacks start. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !type.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
