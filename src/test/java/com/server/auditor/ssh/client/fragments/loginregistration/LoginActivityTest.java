package com.server.auditor.ssh.client.fragments.loginregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.server.auditor.ssh.client.IdResources;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SyncIntentService;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.EventBusHolder;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SyncApiServer;

/** The login screen, as the drawer starts it, signs in against the stand-in server and sets up the sync keys. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "master secret";

    private SyncApiServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TermiusStorage storage = TermiusStorage.getInstance();
    private String refusal;
    /** Screens that listen to the sync service; each is closed after its test. */
    private final List<ActivityController<LoginActivity>> screens = new ArrayList<>();

    @Before
    public void registerAccount() throws Exception {
        server = new SyncApiServer();
        System.setProperty(RetrofitHelper.BASE_URL_PROPERTY, server.getUrl());
        Bundle registration = new Bundle();
        String hash = CryptoHelper.hashSecret(PASSWORD);
        registration.putParcelable("bundle_user_object", new User(EMAIL, hash, hash));
        Robolectric.buildIntentService(SyncIntentService.class,
                new Intent("action_registration_for_trial").putExtras(registration)).create().handleIntent();
    }

    @After
    public void stopServer() {
        screens.forEach(ActivityController::destroy);
        System.clearProperty(RetrofitHelper.BASE_URL_PROPERTY);
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the next request the screen sends to the sync service, which must be the given one. */
    private void runService(String action) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedService();
            // Analytics starts its own service once the activity callbacks report the app in front.
            while (intent != null && intent.getAction() != null && !intent.getAction().startsWith("action_")) {
                intent = shadowOf(app).getNextStartedService();
            }
            next[0] = intent != null ? intent : next[0];
            return next[0] != null;
        });
        assertEquals(action, next[0].getAction());
        Robolectric.buildIntentService(SyncIntentService.class, next[0]).create().handleIntent();
    }

    private Activity start(Intent intent) {
        screens.add(Robolectric.buildActivity(LoginActivity.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    private Activity logIn(String password) throws InterruptedException {
        Activity activity = start(new Intent(app, LoginActivity.class).setAction("sa_action_login"));
        ((EditText) activity.findViewById(IdResources.editTextLogin)).setText(EMAIL);
        ((EditText) activity.findViewById(IdResources.editTextPassword)).setText(password);
        activity.findViewById(IdResources.login_button).performClick();
        runService("action_check_team_membership");
        runService("action_login");
        return activity;
    }

    @Test
    public void logsInAndMakesThePersonalKeys() throws Exception {
        Activity activity = logIn(PASSWORD);
        waitFor(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(storage.isLoggedIn());
        assertTrue(storage.hasPersonalKey());
        assertTrue(storage.isReady());

        // the profile that the drawer opens after a login loads the account, which starts the first sync;
        // what is synced next is encrypted with the personal key that the key step made
        AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
        runService("action_get_user_profile");
        AdapterRegistry.getInstance().getHostsApiAdapter().postItem(new HostDBModel("10.0.0.5", "web",
                OsModelType.linux, null, null, null, null, false));
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        runService("action_full_sync");
        String address = server.getItems(EMAIL, "host_set").get(0).get("address").getAsString();
        assertTrue(new EncryptionHelper().hasValidHeader(Base64.decode(address, Base64.DEFAULT)));
        assertEquals("10.0.0.5", new LegacyStringCipher(new EncryptionHelper()).decrypt(address));
    }

    @Test
    public void aKeySetOfAnotherMasterPasswordFailsTheKeyStep() throws Exception {
        waitFor(logIn(PASSWORD)::isFinishing);
        screens.remove(0).destroy();
        server.setPassword(EMAIL, CryptoHelper.hashSecret("new secret"));

        Activity activity = logIn("new secret");
        // the screen stays, with the key step's error in a plain alert
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith("Error at the step")));
        assertFalse(activity.isFinishing());
    }

    @Subscribe
    public void onSubscriptionNotRestored(SubscriptionNotRestoredEvent event) {
        refusal = event.getMessage();
    }

    @Test
    public void aStoredPurchaseIsSentToTheServerWhichCannotVerifyIt() throws Exception {
        waitFor(logIn(PASSWORD)::isFinishing);
        screens.remove(0).destroy();
        storage.getPreferences().edit().putString("sa_pro_purchase_tooken", "token")
                .putString("sa_pro_subscription_sku", "yearly").apply();
        EventBusHolder.getEventBus().register(this);
        assertTrue(start(new Intent(app, LoginActivity.class)).isFinishing());
        runService("action_update_subscription");
        EventBusHolder.getEventBus().unregister(this);
        assertTrue(refusal.contains("could not be verified"));
    }
}
