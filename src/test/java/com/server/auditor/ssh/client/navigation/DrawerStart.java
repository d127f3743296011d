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

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.utils.connection.SshConfigHelper;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import java.time.Duration;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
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
        // Each test starts the program afresh, so this runs from every start.
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The providers come with their meta-data, as the manifest declares them.
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                // The ProviderInfo is passed so that each provider is created with its authority
                // and meta-data.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A provider that cannot be found or built fails the test at once, not later at first
            // use.
            throw new AssertionError(e);
        }
        // A test is a fresh start of the program: no session service of an earlier test is bound.
        SessionManager.getInstance().clearSessionStorageServiceBinder();
        // A real service instance is created and its binder is registered, so that binding to this
        // component gets it.
        Intent bind = new Intent(app, SessionStorageService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                Robolectric.buildService(SessionStorageService.class, bind).create().get().onBind(bind));
    }

    /** A paid account, as the server's profile would say: the paid sections and features open. */
    public static void paid() {
        TermiusStorage storage = TermiusStorage.getInstance();
        storage.setApiKey(new ApiKey("alice@example.org", "token", "c2FsdA==", "aG1hYw=="));
        storage.setLoggedIn(true);
        storage.setProMode(true);
        // Written with commit, so the value is stored before this returns.
        storage.getPreferences().edit().putString("key_account_user_type", "Premium").commit();
    }

    /**
     * Starts the SSH server on loopback, taking alice's password, and saves a host for it, with
     * its key known; returns the host's id.
     */
    public static long loopbackHost(SshServer server) throws Exception {
        // The server listens on loopback only.
        server.setHost("127.0.0.1");
        // The host key is made when the server starts.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only alice with the password "secret" is let in.
        server.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
        // The server is started before its port is read; that port is used by the known-hosts
        // entry and the host.
        server.start();
        // "[host]:port" is the known-hosts form for a port other than 22; storing the server's key
        // means the connection meets a key already known.
        new KnownHostsDBAdapter(RuntimeEnvironment.getApplication().getContentResolver()).add(new KnownHostsDBModel("[127.0.0.1]:"
                + server.getPort(), PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic())));
        // The port is the server's, the user is alice with her password, and no key is set.
        SshProperties ssh = new SshProperties(server.getPort(), null, null, "UTF-8", new Identity("alice", "secret", null, false), false, null);
        // The SSH settings are saved first, and their id goes into the stored host.
        return AdapterRegistry.getInstance().getHostsApiAdapter().postItem(new Host("127.0.0.1", "loopback", ssh)
                .toDBModel(SshConfigHelper.saveSshConfig(ssh), null, null, null, null, null));
    }

    /** Starts the launcher and returns the main activity that it hands on to. */
    public static SshNavigationDrawerActivity start() {
        host();
        // Setup takes the launcher through create, start and resume.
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
        // The drawer is built from the launcher's own intent, so it sees what the launcher passed
        // on.
        SshNavigationDrawerActivity drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class, next).setup().get();
        idle(1);
        return drawer;
    }

    /** Taps an item of either drawer menu; the section shows once the drawer has closed. */
    public static void open(SshNavigationDrawerActivity drawer, int navItem) {
        DrawerLayout layout = drawer.findViewById(R.id.drawer_layout);
        // False means no animation, so the drawer is open at once.
        layout.openDrawer(Gravity.START, false);
        // The item is looked for in the top menu first and otherwise in the bottom one.
        NavigationView top = drawer.findViewById(R.id.nav_view);
        (top.getMenu().findItem(navItem) != null ? top : (NavigationView) drawer.findViewById(R.id.nav_view_bottom))
                .getMenu().performIdentifierAction(navItem, 0);
        // Robolectric draws no frames, so the drawer's closing slide is ended at once.
        layout.closeDrawer(Gravity.START, false);
        // Two seconds of looper time let the section's screen come up after the drawer has closed.
        idle(2);
    }

    /** Taps the item of the section's floating add menu that has this label. */
    public static void add(SshNavigationDrawerActivity drawer, int label) {
        FloatingActionMenu menu = drawer.findViewById(R.id.floating_action_menu);
        // The buttons are matched by label text; every button with that label is clicked.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton
                    && drawer.getString(label).equals(((FloatingActionButton) menu.getChildAt(i)).getLabelText())) {
                menu.getChildAt(i).performClick();
            }
        }
        idle(1);
    }

    /** The next activity started from the given one, past those that the activity callbacks start. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent next;
        // Each call takes intents off the list, so skipped ones are gone; the result is null when
        // none of the type is left.
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !type.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /**
     * Ends the test's terminal sessions, so that none of them closes while the next test sets up: the session
     * service's own disconnects run later, on other threads, and look their ids up in the service bound then, the
     * next test's, whose ids start at 0 too.
     */
    public static void endSessions() throws InterruptedException {
        for (int id : SessionManager.getInstance().getTerminalSessionIds()) {
            SessionManager.getInstance().disconnectTerminalSession(id, true);
        }
        // Waits up to 100 rounds of 100 ms, 10 s in all, and returns without failing if some
        // sessions remain.
        for (int i = 0; i < 100 && !SessionManager.getInstance().getTerminalSessionIds().isEmpty(); i++) {
            Thread.sleep(100);
            idle(1);
        }
    }

    public static void idle(int seconds) {
        // This advances the paused main looper's clock and runs what falls due within it; no real
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
