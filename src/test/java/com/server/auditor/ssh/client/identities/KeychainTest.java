package com.server.auditor.ssh.client.identities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.utils.connection.SshConfigHelper;
import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.SshKey;
import com.valmenex.termius.libtermius.wrappers.options.KeygenOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeychainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The key editor, as the keychain's floating menu opens it for a new key. */
    private static SshKeyManagerChangeActivity newKeyEditor(SshNavigationDrawerActivity drawer) {
        DrawerStart.open(drawer, R.id.keychains_nav_item);
        drawer.findViewById(R.id.generate_key_floating_mini_button).performClick();
        return Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                DrawerStart.started(drawer, SshKeyManagerChangeActivity.class)).setup().get();
    }

    /** Taps the editor's save; it stores the key off the main thread, then closes. */
    private static void save(SshKeyManagerChangeActivity editor) throws InterruptedException {
        editor.findViewById(R.id.save_key).performClick();
        waitFor(editor::isFinishing);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            DrawerStart.idle(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static SshKey newKey() {
        KeygenOptions options = new KeygenOptions();
        options.setKeyType(Keygen.IKeygenOptions.KEY_TYPE_ED);
        return Keygen.generateSshKey(options);
    }

    /** The program's start, past the PIN screen that it opens, which closes by itself with no lock set. */
    private static SshNavigationDrawerActivity startUnlocked() {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        Robolectric.buildActivity(PinScreenActivity.class, DrawerStart.started(drawer, PinScreenActivity.class)).setup();
        return drawer;
    }

    /** A key of the user's own, stored as the editor stores it, opened from the keychain's list. */
    private static SshKeyManagerChangeActivity openStoredKey(SshKey key) {
        SshNavigationDrawerActivity drawer = startUnlocked();
        AdapterRegistry.getInstance().getSshKeyApiAdapter().postItem(
                new SshKeyDBModel("laptop", "", key.getPrivateKey(), key.getPublicKey()));
        DrawerStart.open(drawer, R.id.keychains_nav_item);
        ((RecyclerView) drawer.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.clickable_layout).performClick();
        SshKeyManagerChangeActivity screen = Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                DrawerStart.started(drawer, SshKeyManagerChangeActivity.class)).setup().get();
        DrawerStart.idle(1);
        return screen;
    }

    private static void export(SshKeyManagerChangeActivity screen, int item) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen).getOptionsMenu().performIdentifierAction(item, 0);
        DrawerStart.idle(1);
    }

    @Test(timeout = 120000)
    public void aKeyGeneratedInTheKeychainIsSavedAndListed() throws Exception {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        SshKeyManagerChangeActivity editor = newKeyEditor(drawer);
        ((EditText) editor.findViewById(R.id.key_name)).setText("laptop");
        editor.findViewById(R.id.generate).performClick();
        save(editor);

        List<SshKeyDBModel> saved = AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, saved.size());
        assertEquals("laptop", saved.get(0).getLabel());
        assertEquals("RSA", saved.get(0).getKeyType());
        assertTrue(saved.get(0).getPublicKey().startsWith("ssh-rsa "));
        RecyclerView list = drawer.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount()); // the keys' header and the new one
    }

    @Test(timeout = 120000)
    public void anIdentityAddedInTheKeychainIsSavedAndListed() throws Exception {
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

    /** A malformed pasted key is refused with the import error and stores nothing; RSA and ed25519 keys are saved. */
    @Test(timeout = 120000)
    public void pastedPrivateKeysAreSavedWithTheirPublicKeysAndAMalformedOneIsRefused() throws Exception {
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        SshKeyManagerChangeActivity editor = newKeyEditor(drawer);
        ((EditText) editor.findViewById(R.id.key_name)).setText("pasted");
        EditText privateKey = editor.findViewById(R.id.editForPrivateKey);
        privateKey.setText("-----BEGIN OPENSSH PRIVATE KEY-----\nnot a key\n-----END OPENSSH PRIVATE KEY-----\n");
        editor.findViewById(R.id.save_key).performClick();
        DrawerStart.idle(1);
        assertEquals(editor.getString(R.string.import_failed), String.valueOf(privateKey.getError()));
        assertTrue(AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().isEmpty());

        KeygenOptions rsa = new KeygenOptions();
        rsa.setKeyType(Keygen.IKeygenOptions.KEY_TYPE_RSA);
        for (SshKey key : List.of(Keygen.generateSshKey(rsa), newKey())) {
            editor = newKeyEditor(drawer);
            ((EditText) editor.findViewById(R.id.key_name)).setText("pasted");
            ((EditText) editor.findViewById(R.id.editForPrivateKey)).setText(key.getPrivateKey());
            save(editor);
            assertTrue(AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().stream()
                    .anyMatch(saved -> key.getPublicKey().equals(saved.getPublicKey())));
        }
    }

    @Test(timeout = 120000)
    public void aKeyFileOpenedWithTheAppIsImported() throws Exception {
        SshNavigationDrawerActivity drawer = startUnlocked();
        SshKey key = newKey();
        File file = folder.newFile("id_work");
        Files.write(file.toPath(), key.getPrivateKey().getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(drawer,
                "com.server.auditor.ssh.client.fileprovider", file), "application/octet-stream");
        assertEquals(SshNavigationDrawerActivity.class.getName(),
                drawer.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        SshNavigationDrawerActivity opened = Robolectric.buildActivity(SshNavigationDrawerActivity.class, open).setup().get();
        DrawerStart.idle(1);
        save(Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                DrawerStart.started(opened, SshKeyManagerChangeActivity.class)).setup().get());
        SshKeyDBModel saved = AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().get(0);
        assertEquals("id_work", saved.getLabel());
        assertEquals(key.getPublicKey(), saved.getPublicKey());
    }

    @Test(timeout = 120000)
    public void aStoredKeyIsExportedToFilesAndSharedFromItsScreen() throws Exception {
        SshKey key = newKey();
        SshKeyManagerChangeActivity screen = openStoredKey(key);
        export(screen, R.id.export_to_file);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        File directory = new File(((EditText) dialog.findViewById(R.id.key_directory)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DrawerStart.idle(1);

        assertEquals(key.getPublicKey(), Files.readString(new File(directory, "laptop.pub").toPath()));
        assertEquals(key.getPrivateKey(), Files.readString(new File(directory, "laptop").toPath()));

        export(screen, R.id.export_via_email);
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        Uri publicKey = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        try (InputStream in = screen.getContentResolver().openInputStream(publicKey)) {
            assertEquals(key.getPublicKey(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The host's password logs the export in; the key that it installs then logs in by itself. */
    @Test(timeout = 120000)
    public void aKeyExportedToAHostLogsInThere() throws Exception {
        Path authorizedKeys = folder.getRoot().toPath().resolve("ssh/authorized_keys");
        try (SshServer server = SshServer.setUpDefaultServer(); SshClient client = SshClient.setUpDefaultClient()) {
            server.setHost("127.0.0.1");
            server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            server.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
            server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys));
            server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
            server.start();
            SshKey key = newKey();
            SshKeyManagerChangeActivity screen = openStoredKey(key);
            new KnownHostsDBAdapter(screen.getContentResolver()).add(new KnownHostsDBModel("[127.0.0.1]:" + server.getPort(),
                    PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic())));
            SshProperties ssh = new SshProperties(server.getPort(), null, null, "UTF-8", new Identity("alice", "secret", null, false), false, null);
            AdapterRegistry.getInstance().getHostsApiAdapter().postItem(new Host("127.0.0.1", "loopback", ssh)
                    .toDBModel(SshConfigHelper.saveSshConfig(ssh), null, null, null, null, null));

            export(screen, R.id.export_to_host);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.editText_ssh_exp_s1)).setText(authorizedKeys.toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> screen.getString(R.string.toast_export_sucsses).equals(ShadowToast.getTextOfLatestToast()));

            client.start();
            try (ClientSession session = client.connect("alice", "127.0.0.1", server.getPort()).verify(10000).getSession()) {
                session.addPublicKeyIdentity(SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("key"),
                        new ByteArrayInputStream(key.getPrivateKey().getBytes(StandardCharsets.UTF_8)), null).iterator().next());
                session.auth().verify(10000);
            }
        }
    }
}
