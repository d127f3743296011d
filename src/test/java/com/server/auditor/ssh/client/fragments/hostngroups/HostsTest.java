package com.server.auditor.ssh.client.fragments.hostngroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ui.hosts.HostCreateFragment;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hosts section of the drawer: adding, editing and connecting to hosts. */
@RunWith(RobolectricTestRunner.class)
public class HostsTest {

    private SshNavigationDrawerActivity drawer;

    @Before
    public void startDrawer() {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setProjectId("local").setApiKey("local").build());
        Intent bind = new Intent(app, SessionStorageService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                Robolectric.buildService(SessionStorageService.class, bind).create().get().onBind(bind));
        drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aNewHostIsSavedAndListed() throws InterruptedException {
        assertTrue(shown() instanceof BucketListFragment);
        drawer.findViewById(R.id.new_host_floating_mini_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof HostCreateFragment);
        View form = shown().getView();
        ((EditText) form.findViewById(R.id.host_edit_text)).setText("example.org");
        ((EditText) form.findViewById(R.id.alias_edit_text)).setText("Example");
        ((EditText) form.findViewById(R.id.ssh_username_edit_text)).setText("alice");
        shadowOf(drawer).clickMenuItem(R.id.save);
        waitFor(() -> shown() instanceof BucketListFragment);

        List<Host> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        assertEquals(1, hosts.size());
        assertEquals("example.org", hosts.get(0).getHost());
        assertEquals("Example", hosts.get(0).getAlias());
        assertEquals("alice", hosts.get(0).getSshProperties().getIdentity().getUsername());
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
