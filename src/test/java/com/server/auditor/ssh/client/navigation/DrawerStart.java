package com.server.auditor.ssh.client.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.server.auditor.ssh.client.R;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the program as SplashScreenActivityTest does and opens drawer sections as a user does. */
public final class DrawerStart {

    public static SshNavigationDrawerActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setProjectId("local").setApiKey("local").build());
        }
        Intent bind = new Intent(app, SessionStorageService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                Robolectric.buildService(SessionStorageService.class, bind).create().get().onBind(bind));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        for (int second = 0; second < 10 && next == null; second++) {
            idle(1);
            next = shadowOf(splash).getNextStartedActivity();
        }
        SshNavigationDrawerActivity drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class, next).setup().get();
        idle(1);
        return drawer;
    }

    /** Taps a drawer item; the section shows once the drawer has closed. */
    public static void open(SshNavigationDrawerActivity drawer, int navItem) {
        DrawerLayout layout = drawer.findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.START, false);
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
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
