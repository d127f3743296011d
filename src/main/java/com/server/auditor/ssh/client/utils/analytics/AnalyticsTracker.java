/*
 * Keeps one shared tracker that either logs events to Firebase Analytics at once or queues them
 * until onAppForeground marks it started. Its synchronized methods guard the queue, the started
 * flag and the StorageFlushState that is given the queue's size and a dirty flag. The other track
 * and on methods build a Bundle of parameters and hand it to AvoAnalytics.send. connectStartedAt
 * links onConnectStarted to onConnectSucceeded to time a connection.
 */
package com.server.auditor.ssh.client.utils.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.server.auditor.ssh.client.app.StorageFlushState;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayDeque;

/**
 * Sends the app's analytics events to Firebase Analytics. Events tracked before the app has come
 * to the foreground with analytics enabled wait in a queue; onAppForeground sends them in order.
 */
public final class AnalyticsTracker {

    /**
     * Created on first use inside the class-locked getInstance.
     */
    private static AnalyticsTracker instance;

    /**
     * Each entry holds the event name and its Bundle, and entries are polled from the head, so the
     * oldest goes first.
     */
    private final ArrayDeque<Object[]> pendingEvents = new ArrayDeque<>();
    private final StorageFlushState pendingState = new StorageFlushState();
    private boolean started;
    /**
     * Epoch milliseconds from the last onConnectStarted; 0 until that is first called.
     */
    private long connectStartedAt;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public static AvoAnalytics getAvoAnalytics() {
        // A pass-through to AvoAnalytics.getInstance, the same object whose sessions
        // onAppForeground starts and reset ends.
        return AvoAnalytics.getInstance();
    }

    /**
     * Hands an event to the analytics client, or queues it until the app reaches the foreground.
     */
    public synchronized void track(String event, Bundle params) {
        if (started) {
            FirebaseAnalytics.getInstance(TermiusApplication.getTermiusAppContext()).logEvent(event, params);
        } else {
            pendingEvents.add(new Object[]{event, params});
            // The state's count is updated with each queued event, and the state is marked dirty.
            pendingState.setCount(pendingEvents.size());
            pendingState.setDirty(true);
        }
    }

    /**
     * Sends the oldest queued event; does nothing when the queue is empty.
     */
    public synchronized void sendPendingEvent() {
        Object[] event = pendingEvents.poll();
        if (event != null) {
            // The casts match how track stores the pair: the name first, then the Bundle.
            FirebaseAnalytics.getInstance(TermiusApplication.getTermiusAppContext())
                    .logEvent((String) event[0], (Bundle) event[1]);
        }
    }

    /**
     * Called when the app returns from the background and analytics are enabled: starts a session
     * and sends what was queued meanwhile.
     */
    public synchronized void onAppForeground() {
        // started is set before the queue is handed on, so the app_foreground event tracked at the
        // end goes straight to Firebase instead of into the queue.
        started = true;
        AvoAnalytics.getInstance().startSession(System.currentTimeMillis());
        pendingState.flushPending(this);
        pendingState.setDirty(false);
        track("app_foreground", new Bundle());
    }

    /**
     * Forgets the signed-out user: the analytics data, the session and any queued events.
     */
    public synchronized void reset() {
        // started is left as it is, so after a reset, events keep going straight to Firebase
        // instead of being queued.
        pendingEvents.clear();
        pendingState.setCount(0);
        pendingState.setDirty(false);
        AvoAnalytics.getInstance().endSession();
        FirebaseAnalytics.getInstance(TermiusApplication.getTermiusAppContext()).resetAnalyticsData();
    }

    public void trackPurchaseDismissed(AvoAnalytics.PurchaseDismissReason reason) {
        Bundle params = new Bundle();
        // String.valueOf turns a null reason into the text "null" instead of throwing.
        params.putString("reason", String.valueOf(reason));
        AvoAnalytics.send("purchase_dismissed", params);
    }

    public void trackBillingPeriod(AvoAnalytics.BillingPeriod period) {
        Bundle params = new Bundle();
        params.putString("billing_period", String.valueOf(period));
        AvoAnalytics.send("billing_period_selected", params);
    }

    public void trackPageSelected() {
        AvoAnalytics.send("choose_plan_page_selected", new Bundle());
    }

    public void trackTeamPlanClicked() {
        AvoAnalytics.send("team_plan_clicked", new Bundle());
    }

    public void sendWelcomeScreenOpened() {
        AvoAnalytics.send("welcome_screen_opened", new Bundle());
    }

    public void sendWelcomeScreenSkipped() {
        AvoAnalytics.send("welcome_screen_skipped", new Bundle());
    }

    public void trackSocialAuthExperiment(AvoAnalytics.FreeToTrialExperiment experiment) {
        Bundle params = new Bundle();
        params.putString("free_to_trial_experiment", String.valueOf(experiment));
        AvoAnalytics.send("social_auth_experiment_started", params);
    }

    public void trackPasswordStrengthExperiment(String variant) {
        Bundle params = new Bundle();
        params.putString("password_strength_experiment", variant);
        AvoAnalytics.send("password_strength_experiment_started", params);
    }

    /**
     * Despite its name, it only sends choose_plan_screen_opened with the source; nothing is
     * validated.
     */
    public void validateChoosePlanSource(AvoAnalytics.ChoosePlanSource source) {
        Bundle params = new Bundle();
        params.putString("choose_plan_source", String.valueOf(source));
        AvoAnalytics.send("choose_plan_screen_opened", params);
    }

    public void trackSelectionModeStarted(AvoAnalytics.AppSection section) {
        Bundle params = new Bundle();
        params.putString("app_section", String.valueOf(section));
        AvoAnalytics.send("selection_mode_started", params);
    }

    /**
     * Reports that a completion was used; the typed text is not sent, only its length and the
     * replaced range.
     */
    public void trackCompletion(String input, Integer replaceStart, Integer replaceEnd) {
        Bundle params = new Bundle();
        // For input "ls -la" with a range of 3 to 6, this sends 6, 3 and 6; a null input sends
        // length 0, and a null end sends -1.
        params.putInt("input_length", input == null ? 0 : input.length());
        params.putInt("replace_start", replaceStart == null ? -1 : replaceStart);
        params.putInt("replace_end", replaceEnd == null ? -1 : replaceEnd);
        AvoAnalytics.send("completion_used", params);
    }

    public void trackBucketsTabSelected() {
        AvoAnalytics.send("buckets_tab_selected", new Bundle());
    }

    public void trackFullSyncError(int statusCode) {
        Bundle params = new Bundle();
        params.putInt("status_code", statusCode);
        AvoAnalytics.send("full_sync_error", params);
    }

    /**
     * The enums go in as their string forms and the entity id and encryption version as ints, so a
     * null action or type becomes "null".
     */
    public void trackCryptoError(AvoAnalytics.CryptoAction action, AvoAnalytics.EntityType entityType, int id, int version) {
        Bundle params = new Bundle();
        params.putString("crypto_action", String.valueOf(action));
        params.putString("entity_type", String.valueOf(entityType));
        params.putInt("entity_id", id);
        params.putInt("encryption_version", version);
        AvoAnalytics.send("crypto_error", params);
    }

    public void onHostCreated() {
        AvoAnalytics.send("host_created", new Bundle());
    }

    public void trackConnectionAttempt(Connection connection, String category) {
        AvoAnalytics.send("connection_started", connectionParams(connection, category));
    }

    public void trackConnectionSuccess(Connection connection, String category) {
        AvoAnalytics.send("connection_succeeded", connectionParams(connection, category));
    }

    public void trackConnectionCancelled(Connection connection, String category) {
        AvoAnalytics.send("connection_cancelled", connectionParams(connection, category));
    }

    /**
     * What a connection event tells: the kind of session, the protocol and whether the host is a
     * saved one; never the address or the credentials.
     */
    private static Bundle connectionParams(Connection connection, String category) {
        Bundle params = new Bundle();
        params.putString("connection_category", category);
        params.putString("connection_type", String.valueOf(connection.getType()));
        // saved_host is true only when the connection carries a host id; connection must not be
        // null, since its getters are called directly.
        params.putBoolean("saved_host", connection.getHostId() != null);
        return params;
    }

    public void onConnectStarted() {
        connectStartedAt = System.currentTimeMillis();
        AvoAnalytics.send("s3_connect_started", new Bundle());
    }

    public void onConnectSucceeded() {
        Bundle params = new Bundle();
        // With a start at 1000 and success at 3500, this sends 2500; without a prior
        // onConnectStarted the start is 0, so the duration equals the current epoch time.
        params.putLong("duration_ms", System.currentTimeMillis() - connectStartedAt);
        AvoAnalytics.send("s3_connect_succeeded", params);
    }

    public void onConnectFailed(String message) {
        Bundle params = new Bundle();
        // A null message is put into the Bundle as it is.
        params.putString("error", message);
        AvoAnalytics.send("s3_connect_failed", params);
    }
}
