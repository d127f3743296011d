/*
 * Runs the app's sync service one request at a time against a local API server, reached through
 * the base URL system property that is set before each test and cleared after it. logIn follows
 * the app's own sequence: registration, login, key derivation, settings upload and profile
 * download. It leaves the stored API key, data keys and sync flag in place. The test then uploads
 * local rows, checks what the server holds, reloads everything into the database, and finally
 * merges one change made on the server. run drives the intent service on the test thread and
 * captures the result code and bundle from its receiver.
 */
package com.server.auditor.ssh.client.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.crypto.Pbkdf2KeyDeriver;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostWithoutForeign;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.SyncApiServer;

/** The app's own sync against the stand-in API server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "hashed secret";

    /**
     * Created fresh in startServer; its per-user item lists are read to check uploads and edited
     * to inject server-side changes.
     */
    private SyncApiServer server;
    /**
     * These are process-wide singletons, holding the database adapters and the stored keys that
     * the service itself reads and writes.
     */
    private final AdapterRegistry registry = AdapterRegistry.getInstance();
    private final TermiusStorage storage = TermiusStorage.getInstance();

    @Before
    public void startServer() throws Exception {
        server = new SyncApiServer();
        // Retrofit is pointed at the server before any request; the property is cleared in
        // stopServer so the override does not outlive the test.
        System.setProperty(RetrofitHelper.BASE_URL_PROPERTY, server.getUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(RetrofitHelper.BASE_URL_PROPERTY);
        server.stop();
    }

    /** Runs one request of the sync service as the app starts it; returns its status and bundle. */
    private Object[] run(String action, Bundle extras) {
        // Slot 0 receives the result code and slot 1 the result bundle; both stay null if the
        // service never reports.
        Object[] result = new Object[2];
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        // With a null handler the receiver is called on the sending thread, so the result is
        // already recorded when the synchronous handleIntent call returns.
        intent.putExtra("bundle_result_receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultCode;
                result[1] = resultData;
            }
        });
        // Requests after login carry the stored key; registration and login itself run before a
        // key is stored, so none is sent with them.
        if (storage.getApiKey() != null) {
            intent.putExtra("bundle_api_key", storage.getApiKey());
        }
        Robolectric.buildIntentService(SyncIntentService.class, intent).create().handleIntent();
        return result;
    }

    private void logIn() {
        Bundle registration = new Bundle();
        registration.putParcelable("bundle_user_object", new User(EMAIL, PASSWORD, PASSWORD));
        // 201 is the created status for the new account.
        assertEquals(201, run("action_registration_for_trial", registration)[0]);

        Bundle login = new Bundle();
        login.putParcelable(UserAuthModel.class.getName(), new UserAuthModel(EMAIL, PASSWORD));
        Object[] answer = run("action_login", login);
        assertEquals(200, answer[0]);
        // what the login screen does with the answer: keep the key and derive the data keys
        ApiKey apiKey = ((Bundle) answer[1]).getParcelable("bundle_api_key");
        apiKey.setUsername(EMAIL);
        storage.setApiKey(apiKey);
        // The crypto and HMAC keys are derived from the password with the two salts returned at
        // login; the later asserts rely on them to see the address and private key go up encrypted
        // and come back readable.
        storage.setCryptoKey(new Pbkdf2KeyDeriver().deriveKey(PASSWORD, apiKey.getBase64Salt()));
        storage.setHmacKey(new Pbkdf2KeyDeriver().deriveHmacKey(PASSWORD, apiKey.getBase64HMacSalt()));
        storage.setLoggedIn(true);
        // after registering, the app sends its settings (keys and identities synced)
        Bundle settings = new Bundle();
        settings.putParcelable("bundle_sa_settings", new SASettings(RuntimeEnvironment.getApplication()));
        // 204 means the settings were accepted with no body in the reply.
        assertEquals(204, run("action_put_settings", settings)[0]);
        // the trial account turns sync on and makes the first (empty) download
        assertEquals(200, run("action_get_user_profile", new Bundle())[0]);
        assertTrue(storage.isSyncEnabled());
    }

    @Test
    public void uploadsDownloadsIntoEmptyDatabaseAndMergesServerChanges() {
        logIn();
        // postItem returns the new local id, which links the host to its group and later to its
        // tag.
        long groupId = registry.getGroupApiAdapter().postItem(new GroupDBModel("Servers"));
        // the editor saves an untouched Backspace box as null; a ticked one as the legacy backspace
        long hostId = registry.getHostsApiAdapter().postItem(new HostDBModel("10.0.0.5", "web",
                OsModelType.linux, null, null, null, groupId, null));
        registry.getHostsApiAdapter().postItem(new HostDBModel("10.0.0.6", "old",
                OsModelType.linux, null, null, null, null, true));
        long tagId = registry.getTagApiAdapter().postItem(new TagDBModel("prod"));
        registry.getTagHostApiAdapter().postItem(new TagHostDBModel(tagId, hostId));
        registry.getSshKeyApiAdapter().postItem(new SshKeyDBModel("deploy", "", "PRIVATE KEY", "ssh-ed25519 AAAA"));

        assertEquals(200, run("action_full_sync", new Bundle())[0]);
        // The server's host list is taken in upload order, so web is first and old second,
        // matching the two backspace values checked.
        List<JsonObject> hostSet = server.getItems(EMAIL, "host_set");
        assertEquals("default", hostSet.get(0).get("backspace").getAsString());
        assertEquals(HostWithoutForeign.LEGACY_BACKSPACE, hostSet.get(1).get("backspace").getAsString());
        JsonObject host = hostSet.get(0);
        // The address and private key are held on the server in encrypted form, so neither equals
        // its plaintext.
        assertNotEquals("10.0.0.5", host.get("address").getAsString());
        assertNotEquals("PRIVATE KEY", server.getItems(EMAIL, "sshkeycrypt_set").get(0).get("private_key").getAsString());
        assertEquals(1, server.getItems(EMAIL, "taghost_set").size());

        // The reload pulls every item back into the local database, where group and tag links must
        // be rebuilt as local ids.
        assertEquals(200, run("action_reload_all_data", new Bundle())[0]);
        List<HostDBModel> hosts = registry.getHostsDBAdapter().getItemListWhichNotDeleted();
        assertEquals(2, hosts.size());
        // The order of reloaded rows is not relied on, so the web host is picked by its address.
        HostDBModel web = hosts.get(0).getAddress().equals("10.0.0.5") ? hosts.get(0) : hosts.get(1);
        GroupDBModel group = registry.getGroupDBAdapter().getItemByLocalId(web.getGroupId());
        assertEquals("Servers", group.getTitle());
        TagHostDBModel tagHost = registry.getTagHostDBAdapter().getItemListWhichNotDeleted().get(0);
        // The tag link points at the reloaded host's local id, showing that server ids were mapped
        // back to local rows.
        assertEquals(web.getIdInDatabase(), tagHost.getHostId());
        assertEquals("prod", registry.getTagDBAdapter().getItemByLocalId(tagHost.getTagId()).getTitle());
        assertEquals("PRIVATE KEY", registry.getSshKeyDBAdapter().getItemListWhichNotDeleted().get(0).getPrivateKey());

        // The new label is encrypted with the app's cipher, so the client can decrypt the changed
        // value on merge.
        String renamed = new LegacyStringCipher(new EncryptionHelper()).encrypt("web-2");
        server.putItem(EMAIL, "host_set", host.get("id").getAsLong(), "label", renamed);
        // Only changes since the last sync are fetched, and the new label replaces the title of
        // the same local row.
        assertEquals(200, run("action_get_bulk_with_last_synced", new Bundle())[0]);
        assertEquals("web-2", registry.getHostsDBAdapter().getItemByLocalId(web.getIdInDatabase()).getTitle());
    }
}
