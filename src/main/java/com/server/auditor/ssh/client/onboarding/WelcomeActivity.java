/*
 * Welcome screen that offers account creation, login, Google sign-in or skipping, and marks
 * onboarding done once the user completes or skips it. onCreate picks one of three layouts from
 * the social-login variant and wires the buttons. It also prepares the Google client, Firebase
 * auth and a progress dialog. Clicks launch LoginActivity with request 3 (registration) or 4
 * (login), or launch the Google intent with RC_SIGN_IN. The Google path runs through Firebase and
 * then a username check, whose CheckUsernameCallback starts LoginActivity with the same request
 * codes, so every flow ends in the same result handling.
 */
package com.server.auditor.ssh.client.onboarding;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.migration.AccountExperimentHelper;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;

public class WelcomeActivity extends TransparentStatusBarActivity implements View.OnClickListener {
    /**
     * Preference key written as true once onboarding ends through a login or registration result,
     * a skip, or a back press when no account is required.
     */
    public static String onboardingFlag = "onboarding";
    /**
     * Request code for the Google sign-in intent; onActivityResult tells it apart from the 3 and 4
     * used for the LoginActivity flows.
     */
    private static final int RC_SIGN_IN = 7837;
    /**
     * Both clients are created in onCreate, before any button can start a sign-in.
     */
    private GoogleSignInClient googleSignInClient;
    private FirebaseAuth firebaseAuth;

    /**
     * Package-private so CheckUsernameCallback can dismiss it. It is shown by startGoogleSignIn
     * and dismissed by the error branches of handleSignInResult, by that callback, and in
     * onDestroy.
     */
    ProgressDialogHelper progressDialog;

    /**
     * Google Sign-In
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, which the catch below turns
            // into a log line and a toast.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account != null) {
                // The ID token comes from requestIdToken in onCreate; the second argument, an
                // access token, is not needed for a Google credential.
                AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                // Passing the activity scopes the listener to it, so the listener is removed when
                // the activity stops.
                firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        FirebaseUser user = firebaseAuth.getCurrentUser();

                        if (user != null) {
                            String email = user.getEmail();
                            if (email != null) {
                                // The Firebase user's email goes to the backend;
                                // CheckUsernameCallback chooses registration or login and
                                // dismisses the progress dialog.
                                CheckUsernameModel checkUsernameModel = new CheckUsernameModel(email);
                                RetrofitHelper.getRegularSyncRestInterface()
                                        .checkUserName(checkUsernameModel)
                                        .enqueue(new CheckUsernameCallback(this, email));
                            }
                        } else {
                            progressDialog.dismiss();
                            timber.log.Timber.e("user is null");
                        }
                    } else {
                        progressDialog.dismiss();
                        timber.log.Timber.e(task.getException());
                        Toast.makeText(this, "Unable to auth with firebase", Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                timber.log.Timber.e("account is null");
                progressDialog.dismiss();
            }
        } catch (ApiException err) {
            progressDialog.dismiss();
            // The status code goes to the log for diagnosis, while the user sees only a generic
            // toast.
            timber.log.Timber.d("signInResult:failed code=%d", err.getStatusCode());
            Toast.makeText(this, "Cannot use Google Sign-In", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Widgets customisation.
     */

    private void styleCreateAccountHint() {
        // Does nothing if the inflated layout has no hint view.
        TextView tvHint = (TextView) findViewById(R.id.create_account_hint);

        if (tvHint != null) {
            String hintText = getString(R.string.create_a_free_account_to_sync_your_data_to_all_devices);
            String all_devices = getString(R.string.all_devices);
            ForegroundColorSpan primaryColorSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(tvHint.getContext(), R.color.alt_accent));

            // Colours the last all_devices.length() characters, so the hint text must end with the
            // all_devices text. For example, a 50-character hint with an 11-character all_devices
            // gives the span 39..50. An all_devices string longer than the hint would make the
            // start negative, and setSpan would throw.
            int all_devices_start_index = hintText.length() - all_devices.length();
            int all_devices_end_index = hintText.length();

            SpannableStringBuilder spannableString = new SpannableStringBuilder(hintText);
            spannableString.setSpan(primaryColorSpan, all_devices_start_index, all_devices_end_index,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvHint.setText(spannableString, TextView.BufferType.SPANNABLE);
        }
    }

    private void startGoogleSignIn() {
        // Shown before launching, so it covers the wait until onActivityResult passes the result
        // to handleSignInResult.
        progressDialog.show(this);

        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void lockPortraitIfNotTablet() {
        // Only configurations whose isTablet resource is false lock to portrait; tablets keep
        // rotating.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Strategies for onboarding design.
     */
    private void showGetStartedLayout() {
        // Used for the DISABLED and BASELINE variants. It swaps in the hero image with side
        // padding, hides the hint, the Google button and the "or" label, and relabels the
        // create-account button.
        SimpleDraweeView imgViewWelcomeScreen = (SimpleDraweeView) findViewById(R.id.center_image);
        int padding = (int) getResources().getDimension(R.dimen.welcome_screen_left_right_image_padding);
        imgViewWelcomeScreen.setPadding(padding, 0, padding, 0);
        imgViewWelcomeScreen.setActualImageResource(R.drawable.devices_hero);

        findViewById(R.id.create_account_hint).setVisibility(View.GONE);
        findViewById(R.id.google_sign_in_button).setVisibility(View.GONE);
        findViewById(R.id.or_hint).setVisibility(View.GONE);

        MaterialButton btn = (MaterialButton) findViewById(R.id.create_account_button);
        btn.setText(R.string.get_started);
    }

    private void showGoogleSignInLayout() {
        // The Google variant leaves the Google button and "or" label as inflated and only colours
        // the hint.
        styleCreateAccountHint();
    }

    private void showNewWelcomeLayout() {
        // The new-welcome variant shows the styled hint explicitly and hides the Google button
        // with its "or" label.
        styleCreateAccountHint();
        findViewById(R.id.google_sign_in_button).setVisibility(View.GONE);
        findViewById(R.id.or_hint).setVisibility(View.GONE);
        findViewById(R.id.create_account_hint).setVisibility(View.VISIBLE);
    }

    /**
     * Lifecycle overrides.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // 3 and 4 are the request codes used for LoginActivity registration and login.
        // TrialLoginActivity is also started with 4, so its result comes back through this same
        // branch.
        switch (requestCode) {
            case 3: // Registration flow
            case 4: // Login flow
                // Result code 2 carries a name and password from the finished screen, which are
                // passed on to TrialLoginActivity; onboarding is marked done before that screen
                // starts.
                if (resultCode == 2) {
                    Intent intent = new Intent(this, TrialLoginActivity.class);
                    intent.putExtra(TrialLoginActivity.EXTRA_NAME, i.getStringExtra(TrialLoginActivity.EXTRA_NAME));
                    intent.putExtra(TrialLoginActivity.EXTRA_PASSWORD, i.getStringExtra(TrialLoginActivity.EXTRA_PASSWORD));
                    TermiusStorage.getInstance().getPreferences().edit().putBoolean(onboardingFlag, true).apply();
                    startActivityForResult(intent, 4);
                }

                // Result code 1 forwards the same data Intent to this activity's caller as
                // RESULT_OK, then closes the welcome screen.
                if (resultCode == 1) {
                    setResult(RESULT_OK, i);
                    TermiusStorage.getInstance().getPreferences().edit().putBoolean(onboardingFlag, true).apply();
                    finish();
                }
                break;
            case RC_SIGN_IN:
                // getSignedInAccountFromIntent wraps the account, or its failure, in a completed
                // Task, which handleSignInResult unwraps.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(i);
                handleSignInResult(task);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Unless an account is required, backing out counts as a skip: onboarding is marked done,
        // the plan is set to Free and the skip is reported. Otherwise the caller gets
        // RESULT_CANCELED.
        if (!AccountExperimentHelper.instance.getRequiredAccountExperiment().equals("AccountIsRequired")) {
            TermiusStorage.getInstance().getPreferences().edit().putBoolean(onboardingFlag, true).apply();
            TermiusStorage.getInstance().setPlanType("Free");
            AnalyticsTracker.getInstance().sendWelcomeScreenSkipped();
        } else {
            setResult(RESULT_CANCELED);
        }
        // super finishes the activity in both branches.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_account_button: {
                // Disabling the button stops a second tap from launching LoginActivity twice;
                // onResume enables it again.
                View button = findViewById(R.id.create_account_button);
                if (button != null) {
                    button.setEnabled(false);
                }
                Intent startY = new Intent(this, LoginActivity.class);
                startY.setAction("sa_action_registration_for_trial");
                // Same action and future_type that CheckUsernameCallback uses for registration,
                // but without an email extra.
                startY.putExtra("future_type", 109);
                startActivityForResult(startY, 3);
            }
            break;

            case R.id.finish_button:
            // The finish button and any other unlisted id end up here. When an account is required
            // this does nothing, and onCreate has already made the finish button invisible.
            default: {
                if (!AccountExperimentHelper.instance.getRequiredAccountExperiment().equals("AccountIsRequired")) {
                    View button = findViewById(R.id.finish_button);
                    if (button != null) {
                        button.setEnabled(false);
                    }

                    // Same skip steps as a back press; finishing without setResult leaves the
                    // caller the default RESULT_CANCELED.
                    TermiusStorage.getInstance().getPreferences().edit().putBoolean(onboardingFlag, true).apply();
                    TermiusStorage.getInstance().setPlanType("Free");
                    AnalyticsTracker.getInstance().sendWelcomeScreenSkipped();
                    finish();
                }
            }
            break;

            case R.id.login_button: {
                // Same double-tap guard as registration; opens LoginActivity in login mode under
                // request 4, without an email.
                View button = findViewById(R.id.login_button);
                if (button != null) {
                    button.setEnabled(false);
                }
                Intent startY = new Intent(this, LoginActivity.class);
                startY.setAction("sa_action_login");
                startActivityForResult(startY, 4);
            }
            break;

            case R.id.google_sign_in_button: {
                startGoogleSignIn();
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        lockPortraitIfNotTablet();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        View createAccountButton = findViewById(R.id.create_account_button);
        View finishButton = findViewById(R.id.finish_button);

        // When an account is required, the skip button is hidden but keeps its space, because it
        // is INVISIBLE rather than GONE.
        if (AccountExperimentHelper.instance.getRequiredAccountExperiment().equals("AccountIsRequired")) {
            finishButton.setVisibility(View.INVISIBLE);
        }

        createAccountButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        View btnGoogleSingIn = findViewById(R.id.google_sign_in_button);
        btnGoogleSingIn.setOnClickListener(this);

        AnalyticsTracker.getInstance().sendWelcomeScreenOpened();

        /**
         * Configure client for Google Sign-In and obtain GoogleSignInClient.
         */
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // The ID token requested here is what handleSignInResult turns into a Firebase credential;
        // requestEmail also asks for the account's email.
        gsoBuilder.requestIdToken(this.getString(R.string.default_web_client_id));
        gsoBuilder.requestEmail();
        googleSignInClient = GoogleSignIn.getClient(this, gsoBuilder.build());

        /**
         * Initialize firebase auth.
         */
        firebaseAuth = FirebaseAuth.getInstance();
        // Signing out drops any earlier Firebase session, so getCurrentUser in handleSignInResult
        // reflects this sign-in.
        firebaseAuth.signOut();

        /**
         * Initialize ProgressDialogHelper.
         */
        progressDialog = new ProgressDialogHelper(getString(R.string.progressdialog_login));

        // Only GOOGLE_LOGIN and NEW_WELCOME get their own layout; DISABLED and BASELINE both use
        // the get-started layout.
        String socialLoginVariant = SocialLoginExperiment.INSTANCE.getSocialLoginVariant();

        if (socialLoginVariant.equals(SocialLoginExperiment.GOOGLE_LOGIN)) {
            showGoogleSignInLayout();
        } else if (socialLoginVariant.equals(SocialLoginExperiment.NEW_WELCOME)) {
            showNewWelcomeLayout();
        } else {
            showGetStartedLayout();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog if a sign-in or username check is still pending when the activity is
        // destroyed.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected int getStatusBarColor() {
        // Status bar value consumed by TransparentStatusBarActivity.
        return 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the buttons that onClick disabled, so they work again after returning from a
        // launched screen.
        View button = findViewById(R.id.login_button);
        if (button != null) {
            button.setEnabled(true);
        }

        button = findViewById(R.id.create_account_button);
        if (button != null) {
            button.setEnabled(true);
        }

        button = findViewById(R.id.finish_button);
        if (button != null) {
            button.setEnabled(true);
        }
    }
}
