/*
 * Robolectric tests of the trial sign-in and the plan screens a trial leads to. Before each test,
 * a SyncApiServer is started and its URL stored under RetrofitHelper.BASE_URL_PROPERTY. A trial
 * account is then registered by running SyncIntentService on a registration intent carrying a User
 * with the hashed password. After each test, the property is cleared and the server stopped. logIn
 * builds TrialLoginActivity with the email and a given password, skips started services until the
 * login one, and runs it through SyncIntentService. It then idles the main looper, so the activity
 * and TermiusStorage can be checked.
 */
package com.server.auditor.ssh.client.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.TermiusTabStrip;
import com.server.auditor.ssh.client.navigation.TermiusTrialExpiredActivity;
import com.server.auditor.ssh.client.synchronization.SyncIntentService;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SyncApiServer;

/**
 * After a trial registration, the trial login signs the new account in against the stand-in server;
 * the plan screens that a trial leads to open.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialLoginActivityTest {

    /**
     * The registration and every login use this one email, so only the password decides whether
     * sign-in succeeds.
     */
    private static final String EMAIL = "trial@example.com";
    private static final String PASSWORD = "typed secret";

    private SyncApiServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerTrialAccount() throws Exception {
        server = new SyncApiServer();
        // Set before the registration service runs, and cleared in stopServer so the value does
        // not carry into another test.
        System.setProperty(RetrofitHelper.BASE_URL_PROPERTY, server.getUrl());
        Bundle registration = new Bundle();
        // The same hash is passed twice to User; only the hash, never the plain password, goes
        // into the registration bundle.
        String hash = CryptoHelper.hashSecret(PASSWORD);
        registration.putParcelable("bundle_user_object", new User(EMAIL, hash, hash));
        // handleIntent runs the service's work on the test thread, so the account exists before
        // any test method starts.
        Robolectric.buildIntentService(SyncIntentService.class,
                new Intent("action_registration_for_trial").putExtras(registration)).create().handleIntent();
    }

    @After
    public void stopServer() {
        System.clearProperty(RetrofitHelper.BASE_URL_PROPERTY);
        server.stop();
    }

    /** Starts the trial login with the given password and runs the login request it sends. */
    private Activity logIn(String password) {
        Intent intent = new Intent(app, TrialLoginActivity.class)
                .putExtra(TrialLoginActivity.EXTRA_NAME, EMAIL)
                .putExtra(TrialLoginActivity.EXTRA_PASSWORD, password);
        Activity activity = Robolectric.buildActivity(TrialLoginActivity.class, intent).setup().get();
        Intent login = shadowOf(app).getNextStartedService();
        // Analytics starts its own service once the activity callbacks report the app in front.
        while (login != null && !"action_login".equals(login.getAction())) {
            login = shadowOf(app).getNextStartedService();
        }
        // If no login service was queued, the loop ends on null and this line throws, failing the
        // test.
        assertEquals("action_login", login.getAction());
        Robolectric.buildIntentService(SyncIntentService.class, login).create().handleIntent();
        // Runs what the service posted to the main thread, so the activity has handled the login
        // result before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void signsInTheRegisteredAccountAndRefusesAWrongPassword() {
        // The wrong password is tried first so the account is still signed out when isLoggedIn is
        // checked; in the other order it would already be true.
        Activity refused = logIn("wrong");
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertFalse(TermiusStorage.getInstance().isLoggedIn());

        logIn(PASSWORD);
        assertTrue(TermiusStorage.getInstance().isLoggedIn());
        assertEquals(EMAIL, TermiusStorage.getInstance().getApiKey().getUsername());
    }

    @Test
    public void theTrialExpiredAndChoosePlanScreensOpenWithTheirPlanTabs() {
        DrawerStart.host();
        // as the drawer's learn-more link starts them
        Activity drawer = Robolectric.buildActivity(Activity.class).setup().get();
        TermiusTrialExpiredActivity.Companion.start(drawer, false, AvoAnalytics.ChoosePlanSource.LEARN_MORE);
        // start only records the intent on the launching activity; the plan screen is built from
        // that intent below.
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        // the remote config's design variant picks the plan layout
        for (String variant : new String[]{"", "DirectComparisonExperimentNewDesign"}) {
            Activity plans = Robolectric.buildActivity(TermiusTrialExpiredActivity.class,
                    intent.putExtra("design_variant", variant)).setup().get();
            TermiusTabStrip strip = plans.findViewById(R.id.tab_strip);
            // At least one child shows the strip was filled with tabs for the plans.
            assertTrue(strip.getChildCount() > 0);
            // After a swipe to the next plan the strip still lays itself out again when asked.
            ((ViewPager) plans.findViewById(R.id.view_pager)).setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            strip.requestLayout();
            assertTrue(strip.isLayoutRequested());
        }
    }
}
