package com.server.auditor.ssh.client.identities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeychainTest {

    @Test(timeout = 120000)
    public void aKeyGeneratedInTheKeychainIsSavedAndListed() throws InterruptedException {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        DrawerStart.open(drawer, R.id.keychains_nav_item);
        drawer.findViewById(R.id.generate_key_floating_mini_button).performClick();
        SshKeyManagerChangeActivity editor = Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                DrawerStart.started(drawer, SshKeyManagerChangeActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.key_name)).setText("laptop");
        editor.findViewById(R.id.generate).performClick();
        editor.findViewById(R.id.save_key).performClick();
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            DrawerStart.idle(1);
        }

        List<SshKeyDBModel> saved = AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, saved.size());
        assertEquals("laptop", saved.get(0).getLabel());
        assertEquals("RSA", saved.get(0).getKeyType());
        assertTrue(saved.get(0).getPublicKey().startsWith("ssh-rsa "));
        RecyclerView list = drawer.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount()); // the keys' header and the new one
    }

    @Test(timeout = 120000)
    public void anIdentityAddedInTheKeychainIsSavedAndListed() {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        DrawerStart.open(drawer, R.id.keychains_nav_item);
        drawer.findViewById(R.id.new_identity_floating_mini_button).performClick();
        DrawerStart.idle(1);
        ((EditText) drawer.findViewById(R.id.identity_label)).setText("deploy");
        ((EditText) drawer.findViewById(R.id.username_edit_text)).setText("ops");
        ((EditText) drawer.findViewById(R.id.editForPassword)).setText("secret");
        shadowOf(drawer).clickMenuItem(R.id.save);
        DrawerStart.idle(1);

        List<IdentityDBModel> saved = AdapterRegistry.getInstance().getIdentityDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, saved.size());
        assertEquals("ops", saved.get(0).getUsername());
        RecyclerView list = drawer.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount()); // the identities' header and the new one
    }
}
