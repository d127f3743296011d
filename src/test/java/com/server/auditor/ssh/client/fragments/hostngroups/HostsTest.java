/*
 * Tests the drawer's hosts section under Robolectric by building SshNavigationDrawerActivity,
 * tapping its views and menus, and checking the fragment shown in content_frame, the stored hosts
 * and groups, and the activities that were started. Hosts and groups are stored through
 * AdapterRegistry before the drawer is built, so they appear in the list as it opens. Connections
 * are checked through the terminal intent's "active_connection_item" id and SessionManager's
 * active connection, against a bare ServerSocket or an Apache SSHD server on the loopback address.
 * Work that ends off the main thread is awaited by polling loops that sleep and then drain the
 * main looper, with fixed bounds.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.history.UsedHostsLoader;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectBaseFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ui.groups.GroupCreateFragment;
import com.server.auditor.ssh.client.ui.hosts.HostCreateFragment;
import com.server.auditor.ssh.client.ui.hosts.HostDuplicateFragment;
import com.server.auditor.ssh.client.ui.hosts.HostEditFragment;
import com.server.auditor.ssh.client.utils.sort.SortType;
import com.valmenex.termius.libtermius.wrappers.KeyboardInteractiveRequestActivity;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNsdManager;

/** The hosts section of the drawer: adding, grouping, connecting, searching, sorting, selecting and discovering hosts. */
@RunWith(RobolectricTestRunner.class)
public class HostsTest {

    /**
     * Set by startDrawer, openQuickConnect or a test itself; shown(), row() and the activity
     * shadows all read it, so it has to be set before any of them is used.
     */
    private SshNavigationDrawerActivity drawer;

    @Before
    public void prepare() {
        // Runs before every test and before any drawer is built, so each test starts from what
        // DrawerStart.host sets up.
        DrawerStart.host();
    }

    /** The test's sessions are ended, so that none of them fails or closes while the next test sets up. */
    @After
    public void endSessions() throws InterruptedException {
        // Runs after every test, so that sessions a test opened cannot fail or close while the
        // next test is being set up.
        DrawerStart.endSessions();
    }

    private void startDrawer() {
        // setup() runs the activity through create, start and resume, and idle() then lets the
        // list load before the hosts list fragment is asserted to be shown.
        drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        idle();
        assertTrue(shown() instanceof BucketListFragment);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host is saved through the sync manager with port 2222 and all other SSH settings null,
     * and with no group.
     */
    private static void saveHost(String address) {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        registry.getSyncManager(registry.getSyncServiceHelper())
                .saveHost(new Host(address, "", new SshProperties(2222, null, null, null, null, null, null)), null, new ArrayList<>());
    }

    private static void saveGroup(String title) {
        AdapterRegistry.getInstance().getGroupApiAdapter().postItem(new GroupDBModel(title));
    }

    private Fragment shown() {
        return drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out, so the
     * row must already be bound on screen, which holds for the short lists these tests build.
     */
    private View row(int position) {
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.clickable_layout);
    }

    private String label(int position) {
        return ((TextView) row(position).findViewById(R.id.header_text)).getText().toString();
    }

    /** Taps an item of the selection mode's bar, or of its overflow. */
    private void clickActionItem(int id) {
        ((BucketListFragment) shown()).actionModeHelper.getActionMode().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void sortBy(int choice) {
        // Opens the sort dialog from the toolbar menu and clicks the given item index. The tests
        // show index 1 giving SortType.ByDate and index 0 putting "alpha.example" first.
        shadowOf(drawer).clickMenuItem(R.id.sort_type);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        idle();
    }

    private void clickAddMenu(int label) {
        FloatingActionMenu menu = drawer.findViewById(R.id.floating_action_menu);
        // Every floating button whose label matches the given string resource is clicked; the
        // menu's other children, which are not FloatingActionButtons, are skipped.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton
                    && drawer.getString(label).equals(((FloatingActionButton) child).getLabelText())) {
                child.performClick();
            }
        }
        idle();
    }

    private void save(Class<? extends Fragment> next) throws InterruptedException {
        shadowOf(drawer).clickMenuItem(R.id.save);
        // Saving ends off the main thread, so the loop waits up to 300 polls of 100 ms, about 30
        // seconds, for the expected fragment before the assertion.
        for (int i = 0; i < 300 && !next.isInstance(shown()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(next.isInstance(shown()));
    }

    /** Skips what other sessions of the run started, such as a server's prompt. */
    private Intent assertTerminalStarted() {
        // getNextStartedActivity removes intents from the shadow's queue, so intents that do not
        // target TerminalActivity are dropped, and a null means that no terminal was started.
        Intent started = shadowOf(drawer).getNextStartedActivity();
        while (started != null && !TerminalActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(drawer).getNextStartedActivity();
        }
        assertTrue(started != null);
        return started;
    }

    /** The user and port of the connection that the terminal shows, while a silent server holds it open. */
    private void assertTerminalConnectsAs(String user, int port) throws InterruptedException {
        // The connection id travels as a long extra and is cast to int for SessionManager; a
        // missing extra gives -1.
        int id = (int) assertTerminalStarted().getLongExtra("active_connection_item", -1);
        // The session service takes the connection once the drawer has bound it.
        for (int i = 0; i < 50 && SessionManager.getInstance().getActiveConnection(id) == null; i++) {
            Thread.sleep(100);
            DrawerStart.idle(1);
        }
        SshProperties ssh = SessionManager.getInstance().getActiveConnection(id).getSafeSshProperties();
        assertEquals(user, ssh.getIdentity().getUsername());
        // The port is boxed as Integer so that it compares equal to the Integer that getPort
        // returns.
        assertEquals(Integer.valueOf(port), ssh.getPort());
    }

    @Test
    public void aNewHostIsSavedAndListed() throws InterruptedException {
        startDrawer();
        clickAddMenu(R.string.new_host_menu_item);
        assertTrue(shown() instanceof HostCreateFragment);
        View form = shown().getView();
        ((EditText) form.findViewById(R.id.host_edit_text)).setText("example.org");
        ((EditText) form.findViewById(R.id.alias_edit_text)).setText("Example");
        ((EditText) form.findViewById(R.id.ssh_username_edit_text)).setText("alice");
        // A port past the int range is refused with the port error, not a crash.
        ((EditText) form.findViewById(R.id.ssh_port_edit_text)).setText("99999999999");
        shadowOf(drawer).clickMenuItem(R.id.save);
        idle();
        assertTrue(shown() instanceof HostCreateFragment);
        ((EditText) form.findViewById(R.id.ssh_port_edit_text)).setText("");
        save(BucketListFragment.class);

        List<Host> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        assertEquals(1, hosts.size());
        assertEquals("example.org", hosts.get(0).getHost());
        assertEquals("Example", hosts.get(0).getAlias());
        assertEquals("alice", hosts.get(0).getSshProperties().getIdentity().getUsername());
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        // The stored host and the list agree on one item, so the list reflects what was saved.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aNewGroupTakesAnEditedHost() throws InterruptedException {
        // The host is stored before the drawer starts, and the new group is created through the
        // UI, so the list then shows the group first and the host at position 1.
        saveHost("example.org");
        startDrawer();
        clickAddMenu(R.string.create_new_group);
        assertTrue(shown() instanceof GroupCreateFragment);
        ((EditText) shown().getView().findViewById(R.id.title_edit_text)).setText("Servers");
        save(BucketListFragment.class);

        row(1).performLongClick();
        idle();
        clickActionItem(R.id.edit);
        assertTrue(shown() instanceof HostEditFragment);
        shown().getView().findViewById(R.id.group_text_view).performClick();
        idle();
        assertTrue(shown() instanceof GroupPickerFragment);
        // The picker lists the one stored group at position 0; the add menu item confirms the
        // choice before the host is saved.
        row(0).performClick();
        idle();
        shadowOf(drawer).clickMenuItem(R.id.add);
        idle();
        save(BucketListFragment.class);

        GroupDBModel group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().get(0);
        assertEquals("Servers", group.getTitle());
        Host host = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().get(0);
        // The host's group is compared by database id, which shows that the edit linked the host
        // to the saved group row.
        assertEquals(group.getIdInDatabase(), host.getGroup().getIdInDatabase());
    }

    @Test
    public void aRepeatedGroupTitleIsSavedOnceConfirmed() throws InterruptedException {
        // The group is added straight to the database adapter, so the title "Servers" exists
        // before the form repeats it.
        AdapterRegistry.getInstance().getGroupDBAdapter().add(new GroupDBModel("Servers"));
        startDrawer();
        clickAddMenu(R.string.create_new_group);
        ((EditText) shown().getView().findViewById(R.id.title_edit_text)).setText("Servers");
        shadowOf(drawer).clickMenuItem(R.id.save);
        // A repeated title makes the save ask first, so the test polls for the dialog, confirms
        // it, and waits for the list.
        for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 300 && !(shown() instanceof BucketListFragment); i++) {
            Thread.sleep(100);
            idle();
        }
        // Two groups remain after confirming, both titled "Servers": the repeated title is stored,
        // not merged.
        assertEquals(2, AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the terminal measures its font's cells
    public void tappingAHostOpensItsTerminal() throws InterruptedException {
        saveHost("localhost");
        startDrawer();
        row(0).performClick();
        idle();
        // The first tap's connection id is kept so that the second tap can be shown to make a
        // different session.
        int first = (int) assertTerminalStarted().getLongExtra("active_connection_item", -1);
        // While that session is not connected, a second tap closes it and opens a new terminal.
        for (int i = 0; i < 50 && SessionManager.getInstance().getActiveConnection(first) == null; i++) {
            Thread.sleep(100);
            DrawerStart.idle(1);
        }
        row(0).performClick();
        idle();
        // Different ids mean the second tap started a new session rather than returning to the
        // first one.
        assertTrue(first != (int) assertTerminalStarted().getLongExtra("active_connection_item", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void quickConnectParsesTheAddressAndConnects() throws Exception {
        openQuickConnect();
        // Port 0 makes the socket take a free port; it accepts the TCP connection but never speaks
        // SSH, which keeps the session open while its properties are read.
        try (ServerSocket server = new ServerSocket(0)) {
            ((EditText) drawer.findViewById(R.id.quick_connect_edit_text)).setText("ssh alice@localhost -p " + server.getLocalPort());
            drawer.findViewById(R.id.buttonConnect).performClick();
            idle();
            // "ssh alice@localhost -p <port>" is parsed into user alice and the socket's port,
            // both read back from the live session.
            assertTerminalConnectsAs("alice", server.getLocalPort());
        }
        // The field parsed to an address: the session started with it, and the field is cleared.
        assertEquals("", ((EditText) drawer.findViewById(R.id.quick_connect_edit_text)).getText().toString());

        // Without a scheme the type is asked for, and a typed port is kept: SSH picked, alice logs in there.
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
        // The SSHD server gets an interactive shell factory before DrawerStart.loopbackHost is
        // called on it, and its port is read afterwards for the address.
        DrawerStart.loopbackHost(sshd);
        ((EditText) drawer.findViewById(R.id.quick_connect_edit_text)).setText("alice@127.0.0.1:" + sshd.getPort());
        drawer.findViewById(R.id.buttonConnect).performClick();
        idle();
        assertTerminalConnectsAs("alice", sshd.getPort());
        // With no scheme in the text, the first prompt asks for the connection type and SSH is
        // picked; then the keyboard-interactive prompt takes "secret".
        answerPrompt(LibTermiusInfoActivityController.ACTION_PROMPT_CONNECTION_TYPE,
                prompt -> prompt.findViewById(R.id.ssh_layout).performClick());
        answerPrompt(LibTermiusInfoActivityController.ACTION_PROMPT_KEYBOARD_INTERACTIVE, prompt -> {
            ((EditText) prompt.findViewById(R.id.password_layout).findViewById(R.id.authPromptEditText)).setText("secret");
            // The dialog's positive button is found by an id equal to the hash code of the string
            // "custom_positive_button".
            prompt.findViewById("custom_positive_button".hashCode()).performClick();
        });
        // Once logged in, the shell is open and the connection is in the history with its port.
        for (int i = 0; i < 300 && !inHistory(sshd.getPort()); i++) {
            Thread.sleep(100);
            DrawerStart.idle(1);
        }
        assertTrue(inHistory(sshd.getPort()));
        assertTrue(sshd.getActiveSessions().get(0).isAuthenticated());
        // The server is stopped, so nothing listens for the next attempt; the check below reads
        // only the port stored in the session.
        sshd.stop(true);
        // Without a typed port, SSH goes to 22.
        ((EditText) drawer.findViewById(R.id.quick_connect_edit_text)).setText("alice@127.0.0.1");
        drawer.findViewById(R.id.buttonConnect).performClick();
        idle();
        assertTerminalConnectsAs("alice", 22);
    }

    private boolean inHistory(int port) {
        // loadInBackground is called directly, so the history is read at once on the test thread.
        // Integer.equals gives false for entries whose port is null.
        return new UsedHostsLoader(drawer).loadInBackground().stream()
                .anyMatch(used -> Integer.valueOf(port).equals(used.getSafeSshProperties().getPort()));
    }

    /** Shows the connection dialog that asks this and answers it; other sessions' dialogs are passed over. */
    private void answerPrompt(String action, java.util.function.Consumer<Dialog> answer) throws InterruptedException {
        Intent request = null;
        // Polls up to 300 times for a prompt intent with the wanted action; it sleeps 100 ms only
        // when nothing was found, and it drops other sessions' prompts.
        for (int i = 0; i < 300 && (request == null || !action.equals(request.getAction())); i++) {
            request = DrawerStart.started(drawer, KeyboardInteractiveRequestActivity.class);
            Thread.sleep(request == null ? 100 : 0);
            DrawerStart.idle(1);
        }
        // The prompt activity is built from the found intent, since Robolectric does not launch
        // it, and its dialog is then the latest shown.
        Robolectric.buildActivity(KeyboardInteractiveRequestActivity.class, request).setup();
        idle();
        answer.accept(ShadowDialog.getLatestDialog());
        idle();
    }

    private void openQuickConnect() {
        // The drawer opens on the section shown last: the connections, with the quick connect field.
        TermiusStorage.getInstance().getPreferences().edit().putString("LastOpenedFragment", "Terminals").apply();
        drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        idle();
        drawer.findViewById(R.id.quick_connect_cli_layout).performClick();
        idle();
        assertTrue(shown() instanceof QuickConnectBaseFragment);
    }

    /** The quick connect panel's row with the given title. */
    private View suggestion(String title) {
        RecyclerView list = drawer.findViewById(R.id.suggestion_recycler_view);
        // Only rows currently attached to the list are searched; a title that is not on screen
        // throws an AssertionError, as a missing title does.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.header_text);
            if (header != null && title.contentEquals(header.getText())) {
                return list.getChildAt(i).findViewById(R.id.clickable_layout);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Builds a service record as NSD discovery would report it: name, the "_ssh._tcp" type, a
     * literal IP address and a port.
     */
    private static NsdServiceInfo sshService(String name, String address, int port) throws Exception {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType("_ssh._tcp");
        service.setHost(InetAddress.getByName(address));
        service.setPort(port);
        return service;
    }

    @Test(timeout = 120000)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void discoveredSshServicesAreListedAndTheLoopbackOneConnects() throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.start();
        openQuickConnect();
        suggestion(drawer.getString(R.string.discover_local_hosts)).performClick();
        idle();
        ShadowNsdManager network = shadowOf(drawer.getSystemService(NsdManager.class));
        List<NsdServiceInfo> services = Arrays.asList(
                sshService("loopback", "127.0.0.1", server.getPort()), sshService("lab", "127.0.0.2", 2200));
        for (NsdServiceInfo service : services) { // announced on the network
            // Each service is handed to the first discovery listener registered for "_ssh._tcp",
            // as if the network had announced it.
            network.getDiscoveryListeners("_ssh._tcp").get(0).onServiceFound(service);
        }
        // Once no more services turn up, the discovery stops and asks for each one's address.
        Set<NsdManager.ResolveListener> answered = new HashSet<>();
        // Resolve listeners appear only once discovery stops, so the loop polls until both
        // services have been resolved. The set makes sure that each listener is answered only
        // once, and only the test's timeout bounds the wait.
        while (answered.size() < 2) {
            Thread.sleep(100);
            for (NsdServiceInfo service : services) {
                List<NsdManager.ResolveListener> asking = network.getResolveListeners(service);
                if (asking != null && answered.add(asking.get(0))) {
                    asking.get(0).onServiceResolved(service);
                }
            }
        }
        idle();
        // Each row shows the service's name and address; without a user name the code shows no port.
        assertEquals("127.0.0.1", ((TextView) suggestion("loopback").findViewById(R.id.footer_text)).getText().toString());
        assertEquals("127.0.0.2", ((TextView) suggestion("lab").findViewById(R.id.footer_text)).getText().toString());

        // The next service type's discovery fails to start. Android's manager drops a listener whose start
        // failed before telling it; the shadow keeps it unless reset. The code logs the failure.
        while (network.getDiscoveryListeners("_ipp._tcp") == null) {
            Thread.sleep(100);
        }
        NsdManager.DiscoveryListener ipp = network.getDiscoveryListeners("_ipp._tcp").get(0);
        ShadowNsdManager.reset();
        ipp.onStartDiscoveryFailed("_ipp._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        // FAILURE_INTERNAL_ERROR is 0 in NsdManager, which is where "error code 0" in the logged
        // message comes from.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "service _ipp._tcp error code 0".equals(log.msg)));

        // The tap opens a terminal on the service's address and port, which asks for a user name first.
        suggestion("loopback").performClick();
        assertTerminalStarted();
        Robolectric.buildActivity(KeyboardInteractiveRequestActivity.class,
                DrawerStart.started(drawer, KeyboardInteractiveRequestActivity.class)).setup();
        idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Every touch on the list of saved identities keeps the form around it from taking the gesture.
        View identities = prompt.findViewById(R.id.identity_list_view);
        // Two touches are sent, so that the parent is asked again on each one and not only on the
        // first.
        for (int touch = 0; touch < 2; touch++) {
            // A down event at (1, 1) with times and meta state of 0 is enough to reach the list's
            // touch handling.
            identities.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertTrue(shadowOf((ViewGroup) identities.getParent()).getDisallowInterceptTouchEvent());
        }
        ((EditText) prompt.findViewById(R.id.authPromptEditText)).setText("alice");
        prompt.findViewById("custom_positive_button".hashCode()).performClick();
        // The test is done once the server sees a session from the tapped service's address and
        // port; the server is then stopped.
        while (server.getActiveSessions().isEmpty()) {
            Thread.sleep(100);
        }
        server.stop(true);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aHostsShortcutOpensItsTerminal() {
        saveHost("localhost");
        // Building the drawer and then pausing and stopping it leaves a dynamic shortcut for the
        // saved host, whose intent is used below.
        Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().pause().stop();
        Intent shortcut = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class)
                .getDynamicShortcuts().get(0).getIntent();
        // The pin screen is set up before the drawer is built from the shortcut, as it is before
        // the drawer is built from the link in the next test.
        Robolectric.buildActivity(PinScreenActivity.class).setup(); // with no lock set, it unlocks the app

        drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class, shortcut).setup().get();
        idle();
        // The drawer opened by the shortcut starts the terminal without any tap.
        assertTerminalStarted();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anSshLinkOpensItsTerminal() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ssh://alice@localhost:" + server.getLocalPort()));
        assertEquals(SshNavigationDrawerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(PinScreenActivity.class).setup();

        drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class, link).setup().get();
        idle();
        // The link's user and port reach the session, while the silent socket holds the connection
        // open until it is closed.
        assertTerminalConnectsAs("alice", server.getLocalPort());
        server.close();
    }

    @Test
    public void searchFindsAHostByPartOfItsLabel() {
        saveGroup("Servers");
        saveGroup("Spare");
        saveHost("alpha.example");
        saveHost("beta.example");
        startDrawer();
        MenuItem search = ((Toolbar) drawer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        // The search view exists only while its menu item is expanded, so the item is expanded
        // before the query is set.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("lph", false);
        idle();
        // "lph" occurs only in "alpha.example", so neither group nor the other host remains and
        // the list holds one row.
        assertEquals(1, ((RecyclerView) shown().getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("alpha.example", label(0));
    }

    @Test
    public void aSortChoiceOrdersTheHostsAndIsKept() {
        saveHost("beta.example");
        saveHost("alpha.example");
        startDrawer();
        // Both hosts share the same empty usage, so the by-date order keeps the order of saving
        // and "beta.example" stays first.
        sortBy(1); // by date: neither host was used, so they stand in the order they were saved
        assertEquals("beta.example", label(0));
        // The chosen type is read back from HostsSortHelper, which keeps the choice beyond the
        // dialog.
        assertEquals(SortType.ByDate, HostsSortHelper.getSortType());
        // Switching back to choice 0 puts "alpha.example" first, although it was saved second.
        sortBy(0);
        assertEquals("alpha.example", label(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDuplicatedHostIsListedAndOpens() throws InterruptedException {
        saveHost("localhost");
        startDrawer();
        // Tapping the row's check box starts selection mode without a long click, which makes the
        // duplicate action available.
        row(0).findViewById(R.id.swivel_check).performClick();
        idle();
        clickActionItem(R.id.duplicate);
        assertTrue(shown() instanceof HostDuplicateFragment);
        save(BucketListFragment.class);
        assertEquals(2, AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().size());
        // The second row, a stored copy of the first host, opens a terminal just as the original
        // does.
        row(1).performClick();
        idle();
        assertTerminalStarted();
    }

    @Test
    public void aHostAndAGroupAreDeletedAfterTheConfirmation() {
        saveGroup("Servers");
        saveGroup("Spare");
        saveHost("alpha.example");
        saveHost("beta.example");
        startDrawer();
        // Rows are Servers, Spare, alpha.example and beta.example. The long click selects the
        // group at 0, and the tap at 2 adds alpha.example to the selection.
        row(0).performLongClick();
        idle();
        row(2).performClick();
        idle();
        clickActionItem(R.id.delete);
        List<String> messages = new ArrayList<>();
        // Every shown dialog is confirmed in turn, and each message is kept so that the group's
        // confirmation can be checked among them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) { // the hosts' confirmation and the group's
            messages.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
        assertTrue(messages.contains(drawer.getString(R.string.dialog_message_delete_group)));
        // After both deletions only "Spare" and "beta.example" remain, listed with the group
        // first, and one group and one host are left in storage.
        assertEquals(Arrays.asList("Spare", "beta.example"), Arrays.asList(label(0), label(1)));
        assertEquals(1, AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().size());
        assertEquals(1, AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().size());
    }
}
