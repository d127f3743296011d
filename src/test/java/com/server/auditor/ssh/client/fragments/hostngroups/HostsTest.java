package com.server.auditor.ssh.client.fragments.hostngroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectBaseFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ui.groups.GroupCreateFragment;
import com.server.auditor.ssh.client.ui.hosts.HostCreateFragment;
import com.server.auditor.ssh.client.ui.hosts.HostEditFragment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The hosts section of the drawer: adding a host, grouping it, connecting to it. */
@RunWith(RobolectricTestRunner.class)
public class HostsTest {

    private SshNavigationDrawerActivity drawer;

    @Before
    public void prepare() {
        DrawerStart.host();
    }

    private void startDrawer() {
        drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        idle();
        assertTrue(shown() instanceof BucketListFragment);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void saveHost(String address) {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        registry.getSyncManager(registry.getSyncServiceHelper())
                .saveHost(new Host(address, "", new SshProperties(2222, null, null, null, null, null, null)), null, new ArrayList<>());
    }

    private Fragment shown() {
        return drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View row(int position) {
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.clickable_layout);
    }

    private void clickAddMenu(int label) {
        FloatingActionMenu menu = drawer.findViewById(R.id.floating_action_menu);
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
        for (int i = 0; i < 300 && !next.isInstance(shown()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(next.isInstance(shown()));
    }

    /** Skips what other sessions of the run started, such as a server's prompt. */
    private Intent assertTerminalStarted() {
        Intent started = shadowOf(drawer).getNextStartedActivity();
        while (started != null && !TerminalActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(drawer).getNextStartedActivity();
        }
        assertTrue(started != null);
        return started;
    }

    /** The user and port of the connection that the terminal shows, while a silent server holds it open. */
    private void assertTerminalConnectsAs(String user, int port) throws InterruptedException {
        int id = (int) assertTerminalStarted().getLongExtra("active_connection_item", -1);
        // The session service takes the connection once the drawer has bound it.
        for (int i = 0; i < 50 && SessionManager.getInstance().getActiveConnection(id) == null; i++) {
            Thread.sleep(100);
            DrawerStart.idle(1);
        }
        SshProperties ssh = SessionManager.getInstance().getActiveConnection(id).getSafeSshProperties();
        assertEquals(user, ssh.getIdentity().getUsername());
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
        save(BucketListFragment.class);

        List<Host> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        assertEquals(1, hosts.size());
        assertEquals("example.org", hosts.get(0).getHost());
        assertEquals("Example", hosts.get(0).getAlias());
        assertEquals("alice", hosts.get(0).getSshProperties().getIdentity().getUsername());
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aNewGroupTakesAnEditedHost() throws InterruptedException {
        saveHost("example.org");
        startDrawer();
        clickAddMenu(R.string.create_new_group);
        assertTrue(shown() instanceof GroupCreateFragment);
        ((EditText) shown().getView().findViewById(R.id.title_edit_text)).setText("Servers");
        save(BucketListFragment.class);

        row(1).performLongClick();
        idle();
        assertTrue(shown() instanceof HostEditFragment);
        shown().getView().findViewById(R.id.group_text_view).performClick();
        idle();
        assertTrue(shown() instanceof GroupPickerFragment);
        row(0).performClick();
        idle();
        shadowOf(drawer).clickMenuItem(R.id.add);
        idle();
        save(BucketListFragment.class);

        GroupDBModel group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().get(0);
        assertEquals("Servers", group.getTitle());
        Host host = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().get(0);
        assertEquals(group.getIdInDatabase(), host.getGroup().getIdInDatabase());
    }

    @Test
    public void aRepeatedGroupTitleIsSavedOnceConfirmed() throws InterruptedException {
        AdapterRegistry.getInstance().getGroupDBAdapter().add(new GroupDBModel("Servers"));
        startDrawer();
        clickAddMenu(R.string.create_new_group);
        ((EditText) shown().getView().findViewById(R.id.title_edit_text)).setText("Servers");
        shadowOf(drawer).clickMenuItem(R.id.save);
        for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 300 && !(shown() instanceof BucketListFragment); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(2, AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the terminal measures its font's cells
    public void tappingAHostOpensItsTerminal() {
        saveHost("localhost");
        startDrawer();
        row(0).performClick();
        idle();
        assertTerminalStarted();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void quickConnectParsesTheAddressAndConnects() throws Exception {
        // The drawer opens on the section shown last: the connections, with the quick connect field.
        TermiusStorage.getInstance().getPreferences().edit().putString("LastOpenedFragment", "Terminals").apply();
        drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        idle();
        drawer.findViewById(R.id.quick_connect_cli_layout).performClick();
        idle();
        assertTrue(shown() instanceof QuickConnectBaseFragment);
        try (ServerSocket server = new ServerSocket(0)) {
            ((EditText) drawer.findViewById(R.id.quick_connect_edit_text)).setText("ssh alice@localhost -p " + server.getLocalPort());
            drawer.findViewById(R.id.buttonConnect).performClick();
            idle();
            assertTerminalConnectsAs("alice", server.getLocalPort());
        }
        // The field parsed to an address: the session started with it, and the field is cleared.
        assertEquals("", ((EditText) drawer.findViewById(R.id.quick_connect_edit_text)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aHostsShortcutOpensItsTerminal() {
        saveHost("localhost");
        Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().pause().stop();
        Intent shortcut = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class)
                .getDynamicShortcuts().get(0).getIntent();
        Robolectric.buildActivity(PinScreenActivity.class).setup(); // with no lock set, it unlocks the app

        drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class, shortcut).setup().get();
        idle();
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
        assertTerminalConnectsAs("alice", server.getLocalPort());
        server.close();
    }
}
