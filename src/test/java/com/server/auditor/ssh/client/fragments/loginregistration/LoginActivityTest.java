/*
 * Drives the login, registration, profile and team screens under Robolectric against a local
 * SyncApiServer whose URL is set before each test. Screens send their requests as
 * SyncIntentService starts; runService pulls each one from the shadow application and runs it on
 * this thread, so every test lists the service actions in the order the screens issue them.
 * waitFor idles the main looper between checks so that posted UI work runs. Each test starts with
 * an account registered in setUp, and each screen opened through open is destroyed afterwards
 * unless closed already did that.
 */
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.IdResources;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.app.changepassword.SessionCleaner;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.userprofile.PublicKeyListAdapter;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.navigation.TeamCreationActivity;
import com.server.auditor.ssh.client.navigation.TeamInvitationSentFragment;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SyncApiServer;

/** The login screen, as the drawer starts it, signs in against the stand-in server and sets up the sync keys. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "master secret";
    private static final String NEW_PASSWORD = "Lantern-Orchard-Quartz-1987!";

    private SyncApiServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TermiusStorage storage = TermiusStorage.getInstance();
    /**
     * Message of the last SubscriptionNotRestoredEvent, set only while this object is registered
     * on the event bus.
     */
    private String refusal;
    /** Screens that listen to the sync service; each is closed after its test. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void registerAccount() throws Exception {
        server = new SyncApiServer();
        // Set before the registration service runs, so its requests reach the local server.
        System.setProperty(RetrofitHelper.BASE_URL_PROPERTY, server.getUrl());
        Bundle registration = new Bundle();
        // Both hash fields of User get the hash of the master password, never the password itself.
        String hash = CryptoHelper.hashSecret(PASSWORD);
        registration.putParcelable("bundle_user_object", new User(EMAIL, hash, hash));
        Robolectric.buildIntentService(SyncIntentService.class,
                new Intent("action_registration_for_trial").putExtras(registration)).create().handleIntent();
    }

    @After
    public void stopServer() {
        // Destroys the screens that are still open, so none keeps listening to the sync service
        // into the next test.
        screens.forEach(ActivityController::destroy);
        System.clearProperty(RetrofitHelper.BASE_URL_PROPERTY);
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 seconds, each running what the main looper has
        // queued. The final assert fails the test if the condition never held.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the next request the screen sends to the sync service, which must be the given one. */
    private void runService(String action) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it found across polls.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedService();
            // Analytics starts its own service once the activity callbacks report the app in front.
            while (intent != null && intent.getAction() != null && !intent.getAction().startsWith("action_")) {
                intent = shadowOf(app).getNextStartedService();
            }
            // A found intent is kept even if a later poll finds none, so the wait ends at the next
            // check.
            next[0] = intent != null ? intent : next[0];
            return next[0] != null;
        });
        // Fails if the screen asked for a different action, so a change in the order of requests
        // shows up.
        assertEquals(action, next[0].getAction());
        // A freshly built SyncIntentService handles the intent on this thread.
        Robolectric.buildIntentService(SyncIntentService.class, next[0]).create().handleIntent();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Recorded so that stopServer destroys it if the test does not.
        screens.add(screen);
        return screen.get();
    }

    private Activity start(Intent intent) {
        return open(LoginActivity.class, intent);
    }

    private Activity logIn(String password) throws InterruptedException {
        return logIn(EMAIL, password);
    }

    private Activity logIn(String email, String password) throws InterruptedException {
        // The sa_action_login action opens the screen in login mode; without an action it
        // registers, as anEmail... shows.
        Activity activity = start(new Intent(app, LoginActivity.class).setAction("sa_action_login"));
        ((EditText) activity.findViewById(IdResources.editTextLogin)).setText(email);
        ((EditText) activity.findViewById(IdResources.editTextPassword)).setText(password);
        activity.findViewById(IdResources.login_button).performClick();
        // A login first checks team membership and then logs in, and runService insists on that
        // order.
        runService("action_check_team_membership");
        runService("action_login");
        return activity;
    }

    /**
     * The profile that the drawer opens after a login loads the account, which starts the first
     * sync (a download); then a new host is uploaded.
     */
    private void syncAHost() throws InterruptedException {
        AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
        runService("action_get_user_profile");
        // The host is only written locally here; the full sync that follows uploads it.
        AdapterRegistry.getInstance().getHostsApiAdapter().postItem(new HostDBModel("10.0.0.5", "web",
                OsModelType.linux, null, null, null, null, false));
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        runService("action_full_sync");
    }

    /** Waits for a screen to finish and closes it, as the system does. */
    private void closed(Activity screen) throws InterruptedException {
        waitFor(screen::isFinishing);
        // The controller leaves the list before it is destroyed, so stopServer does not destroy it
        // a second time.
        ActivityController<?> controller = screens.stream().filter(c -> c.get() == screen).findFirst().get();
        screens.remove(controller);
        controller.destroy();
    }

    /** The profile, with the load of the account that it starts. */
    private UserProfileActivity openProfile() throws InterruptedException {
        UserProfileActivity profile = open(UserProfileActivity.class, new Intent(app, UserProfileActivity.class));
        runService("action_get_user_profile");
        return profile;
    }

    /** Waits for a dialog (with the given field) to show, fills the field and taps the positive button. */
    private static void answer(int field, String text) throws InterruptedException {
        // A field of 0 means there is no field to wait for or fill, as in a plain confirmation.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (field == 0 || ShadowDialog.getLatestDialog().findViewById(field) != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (field != 0) {
            ((EditText) dialog.findViewById(field)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logsInAndMakesThePersonalKeys() throws Exception {
        Activity activity = logIn(PASSWORD);
        waitFor(activity::isFinishing);
        // The login screen finishes with result code 1 after signing in.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(storage.isLoggedIn());
        assertTrue(storage.hasPersonalKey());
        assertTrue(storage.isReady());

        // what is synced is encrypted with the personal key that the key step made
        syncAHost();
        // The server holds the address as Base64 text, which decodes to bytes that start with the
        // header EncryptionHelper checks.
        String address = server.getItems(EMAIL, "host_set").get(0).get("address").getAsString();
        assertTrue(new EncryptionHelper().hasValidHeader(Base64.decode(address, Base64.DEFAULT)));
        // A new LegacyStringCipher on this device decrypts it back to the address that was typed.
        assertEquals("10.0.0.5", new LegacyStringCipher(new EncryptionHelper()).decrypt(address));
    }

    @Test
    public void aKeySetOfAnotherMasterPasswordFailsTheKeyStep() throws Exception {
        waitFor(logIn(PASSWORD)::isFinishing);
        // The first login screen is destroyed so it stops listening before the second login.
        screens.remove(0).destroy();
        // The server now expects another password's hash, while the key set it holds still belongs
        // to the first password.
        server.setPassword(EMAIL, CryptoHelper.hashSecret("new secret"));

        Activity activity = logIn("new secret");
        // the screen stays, with the key step's error in a plain alert
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith("Error at the step")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEmailAlreadyUsedTurnsTheRegistrationIntoALoginThatOutlastsARotation() throws Exception {
        // Without an action the screen opens for registration, so the click checks whether the
        // email is free.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class)).setup();
        screens.add(screen);
        ((EditText) screen.get().findViewById(IdResources.editTextLogin)).setText(EMAIL);
        ((EditText) screen.get().findViewById(IdResources.editTextPassword)).setText(PASSWORD);
        screen.get().findViewById(IdResources.login_button).performClick();
        runService("action_check_username");
        // The email is taken, so a dialog offers a login instead, and its positive button is
        // pressed.
        answer(0, null);
        // the errors that this device has no Play services are closed first, as a user does
        screen.get().getSupportFragmentManager().getFragments().stream().filter(DialogFragment.class::isInstance)
                .forEach(error -> ((DialogFragment) error).dismiss());
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation, the login form and its title must still be shown.
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginRegistrationFragment);
        assertEquals(app.getString(R.string.login_screen), screen.get().getSupportActionBar().getTitle());
    }

    @Subscribe
    public void onSubscriptionNotRestored(SubscriptionNotRestoredEvent event) {
        refusal = event.getMessage();
    }

    @Test
    public void aStoredPurchaseIsSentToTheServerWhichCannotVerifyIt() throws Exception {
        waitFor(logIn(PASSWORD)::isFinishing);
        screens.remove(0).destroy();
        // A purchase token and SKU in the preferences give the next start a purchase to send.
        storage.getPreferences().edit().putString("sa_pro_purchase_tooken", "token")
                .putString("sa_pro_subscription_sku", "yearly").apply();
        EventBusHolder.getEventBus().register(this);
        // Already logged in, the screen finishes as soon as it starts and asks for the
        // subscription update.
        assertTrue(start(new Intent(app, LoginActivity.class)).isFinishing());
        runService("action_update_subscription");
        EventBusHolder.getEventBus().unregister(this);
        // The server refuses the token, and its message comes back through
        // SubscriptionNotRestoredEvent.
        assertTrue(refusal.contains("could not be verified"));
    }

    @Test
    public void theWelcomeScreensLogInButtonOpensTheLoginScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.login_button).performClick();
        assertEquals("sa_action_login", DrawerStart.started(welcome, LoginActivity.class).getAction());
    }

    @Test
    public void registersFromTheWelcomeScreenAndTheTrialAccountLogsInAgain() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.create_account_button).performClick();
        Intent toRegistration = DrawerStart.started(welcome, LoginActivity.class);
        Activity registration = start(toRegistration);
        EditText email = registration.findViewById(IdResources.editTextLogin);
        ((EditText) registration.findViewById(IdResources.editTextPassword)).setText("bob's secret");
        // Each pair holds an email to type and the error expected on its field. null means the
        // email passes and the request goes to the service.
        String[][] typedAndError = {{"", app.getString(R.string.enter_email)},
                {"bob@", app.getString(R.string.error_incorrect_format)}, {"bob@example.com", null}};
        for (String[] typed : typedAndError) {
            email.setText(typed[0]);
            // The old error is cleared so the wait sees the one this click sets.
            email.setError(null);
            registration.findViewById(IdResources.login_button).performClick();
            waitFor(() -> typed[1] == null || typed[1].equals(String.valueOf(email.getError())));
        }
        runService("action_check_username");
        runService("action_registration_for_trial");
        closed(registration);
        // the welcome screen hands the account on to the trial login, which derives the keys as a later login does
        shadowOf(welcome).receiveResult(toRegistration, 2, shadowOf(registration).getResultIntent());
        Activity trial = open(TrialLoginActivity.class, DrawerStart.started(welcome, TrialLoginActivity.class));
        runService("action_login");
        closed(trial);
        // Signs out so that the login below starts signed out.
        SessionCleaner.signOut(app);
        Activity login = logIn("bob@example.com", "bob's secret");
        waitFor(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
    }

    @Test
    public void theProfileAndTheDrawersHeaderShowTheNewTrialsTimeLeft() throws Exception {
        closed(logIn(PASSWORD));
        UserProfileActivity profile = openProfile();
        assertEquals(EMAIL, profile.getSupportActionBar().getTitle());
        // 14 days, or 15 while the server's time is still in the second that the trial began
        TextView left = profile.findViewById(R.id.textViewToday);
        waitFor(() -> left.getText().toString().matches("Expires in 1[45] days"));

        DrawerStart.host();
        TextView header = open(SshNavigationDrawerActivity.class, new Intent(app, SshNavigationDrawerActivity.class))
                .findViewById(R.id.trial_header_subtitle);
        // A new drawer activity shows the same trial's days left in its header.
        waitFor(() -> header.getText().toString().matches("Trial: 1[45] days left"));
    }

    @Test
    public void theProfilesEmailIsVerifiedOnceTheMailedLinkIsFollowed() throws Exception {
        closed(logIn(PASSWORD));
        UserProfileActivity profile = openProfile();
        TextView verified = profile.findViewById(R.id.verifyEmail);
        assertEquals(app.getString(R.string.not_verified), verified.getText().toString());
        profile.findViewById(R.id.verifyEmailLayout).performClick();
        answer(0, null);
        runService("action_verify_email");
        // Following the mailed link is a plain HTTP request to the server, and it must answer 200.
        assertEquals(200, ((HttpURLConnection) new URL(server.getSentLink(EMAIL)).openConnection()).getResponseCode());

        // The profile shows the old state until the account loads again.
        AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
        runService("action_get_user_profile");
        waitFor(() -> verified.getText().toString().equals(app.getString(R.string.verified)));
    }

    @Test
    public void aChangedPasswordLogsInAndTheSyncedDataStillOpens() throws Exception {
        closed(logIn(PASSWORD));
        syncAHost();
        Activity change = open(ChangePasswordActivity.class, new Intent(app, ChangePasswordActivity.class));
        ((EditText) change.findViewById(R.id.old_password)).setText(PASSWORD);
        ((EditText) change.findViewById(R.id.new_password)).setText(NEW_PASSWORD);
        // The click waits until the button is enabled for the typed passwords.
        waitFor(change.findViewById(R.id.change_password_button)::isEnabled);
        change.findViewById(R.id.change_password_button).performClick();
        // The change runs four requests in order: it fetches all history, regenerates the crypto
        // specs, sends the new password and reloads the profile.
        runService("action_retrieve_all_history");
        runService("action_regenerate_crypto_specs");
        runService("action_change_password");
        runService("action_get_user_profile");
        closed(change);

        SessionCleaner.signOut(app);
        waitFor(logIn(NEW_PASSWORD)::isFinishing);
        AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
        runService("action_get_user_profile");
        // The host synced before the change is downloaded after logging in with the new password,
        // and its address still reads as typed.
        assertEquals("10.0.0.5", AdapterRegistry.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted().get(0).getAddress());
    }

    @Test
    public void theProfileChangesTheEmailThatTheAccountLogsInWith() throws Exception {
        closed(logIn(PASSWORD));
        openProfile().findViewById(R.id.buttonChangeUsername).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.emailEditTextDialog)).setText("ann@example.org");
        answer(R.id.passwordEditTextDialog, PASSWORD);
        runService("action_change_email");
        // A login with the new email must now succeed.
        waitFor(logIn("ann@example.org", PASSWORD)::isFinishing);
    }

    @Test
    public void twoFactorTurnedOnAsksALoginForTheCodeUntilTurnedOff() throws Exception {
        closed(logIn(PASSWORD));
        UserProfileActivity profile = openProfile();
        profile.findViewById(R.id.user_2fa_layout_item).performClick();
        // The first dialog only confirms that two-factor should be turned on.
        answer(0, null);
        // pasted letters leave only the '+' that a phone number starts with
        waitFor(() -> app.getString(R.string.two_factor_dialog_provide_phone).contentEquals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_title)).getText()));
        EditText phone = ShadowDialog.getLatestDialog().findViewById(R.id.edittext_prompt);
        phone.setText("abc");
        assertEquals("+", phone.getText().toString());
        answer(R.id.edittext_prompt, "+1 555 0100");
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.message_title);
        waitFor(() -> title.getText().toString().equals(app.getString(R.string.two_factor_dialog_auth_token)));
        // The server records each code it sends, so no phone is needed.
        answer(R.id.edittext_prompt, server.getSentCode(EMAIL));
        waitFor(() -> storage.getPreferences().getBoolean("settings_two_factor_enabled", false));

        Activity login = logIn(PASSWORD);
        // With two-factor on, the login stops for a code before action_login can run.
        answer(R.id.edittext_prompt, server.getSentCode(EMAIL));
        runService("action_login");
        closed(login);

        // Tapping the same item again and giving a new code turns two-factor off.
        profile.findViewById(R.id.user_2fa_layout_item).performClick();
        answer(R.id.edittext_prompt, server.getSentCode(EMAIL));
        waitFor(() -> !storage.getPreferences().getBoolean("settings_two_factor_enabled", true));
    }

    @Test
    public void aCreatedTeamsOwnerOpensTheMembersKeysFromTheProfile() throws Exception {
        closed(logIn(PASSWORD));
        TeamCreationActivity creation = open(TeamCreationActivity.class, new Intent(app, TeamCreationActivity.class));
        ((EditText) creation.findViewById(R.id.managers_email_field)).setText(EMAIL);
        creation.findViewById(R.id.send_invite_button).performClick();
        waitFor(() -> creation.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TeamInvitationSentFragment);
        // the drawer loads the account again before the profile opens
        AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
        runService("action_get_user_profile");

        UserProfileActivity profile = openProfile();
        TextView section = profile.findViewById(R.id.premium_title);
        // The premium section's title names the account once the reloaded profile shows the team.
        waitFor(() -> section.getText().toString().contains(EMAIL));
        profile.findViewById(R.id.manager_user_layout).performClick();
        // The keys list only appears after the tap, so the wait checks that it exists and that it
        // holds one item.
        waitFor(() -> profile.findViewById(R.id.keys_recycler) != null
                && ((RecyclerView) profile.findViewById(R.id.keys_recycler)).getAdapter().getItemCount() == 1);
        PublicKeyListAdapter keys = (PublicKeyListAdapter) ((RecyclerView) profile.findViewById(R.id.keys_recycler)).getAdapter();
        // The one key listed belongs to the account itself.
        assertEquals(EMAIL, keys.getItems().get(0).getUser());
    }
}
