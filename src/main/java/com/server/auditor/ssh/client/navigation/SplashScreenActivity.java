/*
 * Shows a splash layout while two asynchronous startup jobs run: split client initialization and
 * the pendingTasks job. Once both have reported back, it opens SshNavigationDrawerActivity.
 * remainingCount starts at 2 and each callback decrements it through startIfLastPending, so
 * whichever job finishes second launches the next screen and finishes this one. The split callback
 * also sends the password-strength and social-login experiment assignments to analytics, using
 * preference flags to avoid repeated sends. On the first launch it clears the launch preference
 * and sets an analytics user property, which the pendingTasks callback later resets to an empty
 * string.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SplitClientManager;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.loginregistration.PasswordStrengthExperiment;
import com.server.auditor.ssh.client.onboarding.SocialLoginExperiment;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.utils.RemoteConfigManager;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

public final class SplashScreenActivity
extends AppCompatActivity
{
    /**
     * Its start callback is the second of the two signals counted by remainingCount; onDestroy
     * cancels it.
     */
    private final RemoteConfigManager pendingTasks =
        new RemoteConfigManager();

    // The main screen starts once both the split client and the remote config are done
    private final AtomicInteger remainingCount;

    /**
     * Read from preferences with a default of true, so it stays true until a launch writes false.
     */
    private boolean firstLaunch;

    /**
     * Does nothing unless the experiment is enabled. The variant is tracked only when the sent
     * flag is not yet set and no user is logged in, and the flag is then set so later launches
     * skip the tracking. A logged-in user leaves the flag unset, so tracking can still happen on a
     * later logged-out launch. The debug log runs whenever the experiment is enabled.
     */
    private final void checkPasswordStrength()
    {
        if ( !PasswordStrengthExperiment.INSTANCE.isPasswordStrengthEnabled() )
            return;

        if ( !TermiusStorage.getInstance()
            .getPreferences()
            .getBoolean(
                "is_password_strength_option_sent",
                false ) )
        {
            if ( !TermiusStorage.getInstance().isLoggedIn() )
            {
                AnalyticsTracker.getInstance().trackPasswordStrengthExperiment(
                    PasswordStrengthExperiment.INSTANCE
                        .getPasswordStrengthExperiment() );

                TermiusStorage
                    .getInstance()
                        .getPreferences()

                        .edit()

                        .putBoolean(
                            "is_password_strength_option_sent",
                                true )

                        .apply();
            }
        }

        timber.log.Timber.d(
            "SplitTreatment password_strength is "
                + PasswordStrengthExperiment.INSTANCE
                    .getPasswordStrength(),
                        new Object[ 0 ] );
    }

    private final void checkSocialAuthExperiment()
    {
        if ( !SocialLoginExperiment.INSTANCE.isGoogleSsoExperimentEnabled() )
            return;

        // Both flags are read before any write below, so the branch decision uses the stored
        // values from before this call.
        final boolean keyValueRepository =
            TermiusStorage.getInstance()
                .getPreferences()
                    .getBoolean(
                        "is_social_auth_experiment_option_sent",
                            false );

        final boolean keyValueRepository2 =
            TermiusStorage.getInstance()
                .getPreferences()
                    .getBoolean(
                        WelcomeActivity.onboardingFlag, false );

        final String variant =
            SocialLoginExperiment.INSTANCE.getSocialLoginVariant();

        final AvoAnalytics.FreeToTrialExperiment freeToTrialExperiment2;

        // Maps the variant string to a FreeToTrialExperiment value: the hashCode switch narrows
        // the candidates and equals confirms the name. Any other string maps to EXP_1_DISABLED,
        // including one that only shares a hash code.
        switch ( variant.hashCode() )
        {
            case -1720785339:
                if ( variant.equals( "baseline" ) )
                    freeToTrialExperiment2 =
                        AvoAnalytics.FreeToTrialExperiment
                            .EXP_1_BASELINE;
                else
                    freeToTrialExperiment2 =
                        AvoAnalytics.FreeToTrialExperiment
                            .EXP_1_DISABLED;
                break;
            case 149749217:
                if ( variant.equals( "newWelcomeWithGoogle" ) )
                    freeToTrialExperiment2 =
                        AvoAnalytics.FreeToTrialExperiment
                            .EXP_1_NEWWELCOMEWITHGOOGLE;
                else
                    freeToTrialExperiment2 =
                        AvoAnalytics.FreeToTrialExperiment
                            .EXP_1_DISABLED;
                break;
            case 1827829154:
                if ( variant.equals( "newWelcome" ) )
                    freeToTrialExperiment2 =
                        AvoAnalytics.FreeToTrialExperiment
                            .EXP_1_NEWWELCOME;
                else
                    freeToTrialExperiment2 =
                        AvoAnalytics.FreeToTrialExperiment
                            .EXP_1_DISABLED;
                break;
            default:
                freeToTrialExperiment2 =
                    AvoAnalytics.FreeToTrialExperiment
                        .EXP_1_DISABLED;
                break;
        }

        // If neither the sent flag nor the onboarding flag is set, the variant is tracked and the
        // sent flag is set. If the sent flag is set but the variant is now disabled, the flag is
        // cleared and the disabled value is tracked, so an enabled variant can be tracked again on
        // a later launch. Any other combination tracks nothing, such as onboarding done without
        // the sent flag.
        if ( !keyValueRepository && !keyValueRepository2 )
        {
            TermiusStorage
                .getInstance()
                    .getPreferences()

                    .edit()
                        .putBoolean(
                            "is_social_auth_experiment_option_sent",
                                true)

                        .apply();

            AnalyticsTracker.getInstance().trackSocialAuthExperiment(
                freeToTrialExperiment2 );
        }
        else if ( keyValueRepository
            && freeToTrialExperiment2
                == AvoAnalytics.FreeToTrialExperiment
                    .EXP_1_DISABLED )
        {
            TermiusStorage
                .getInstance()
                    .getPreferences()

                    .edit()
                        .putBoolean(
                            "is_social_auth_experiment_option_sent",
                                false)

                        .apply();

            AnalyticsTracker.getInstance().trackSocialAuthExperiment(
                freeToTrialExperiment2 );
        }
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        // The theme is applied before super.onCreate and setContentView, so the window and layout
        // are created with it.
        this.setTheme( R.style.SplashScreen );

        super.onCreate( savedInstanceState );

        this.setContentView( R.layout.splash_screen_activity_layout );

        // The same intent object is captured by both callbacks below; only the callback that
        // brings remainingCount to zero uses it.
        final Intent intent;

        ( intent = new Intent( this, SshNavigationDrawerActivity.class ) )

            .setFlags( 67108864 );

        this.firstLaunch = TermiusStorage.getInstance()
            .getPreferences()
            .getBoolean(
                "is_app_launched_first_time",
                    true );

        // The experiment checks run inside the callback after the split client reports back and
        // before the countdown, so they have completed before this callback can start the next
        // screen.
        SplitClientManager.INSTANCE.initSplitClient(
            () ->
            {
                this.checkPasswordStrength();
                this.checkSocialAuthExperiment();
                this.startIfLastPending( intent );
                return Unit.INSTANCE;
            } );

        // The first-launch flag is cleared immediately, so "Starting" is set only on the first
        // run.
        if ( this.firstLaunch )
        {
            TermiusStorage
                .getInstance()
                    .getPreferences()

                    .edit()

                    .putBoolean(
                        "is_app_launched_first_time",
                            false )

                    .apply();

            FirebaseAnalytics.getInstance(
                TermiusApplication.getTermiusAppContext() ).setUserProperty(
                    "AccountRequiredStatus", "Starting" );
        }

        // This callback resets the user property on every launch, then counts down like the split
        // callback.
        this.pendingTasks.start(
            () ->
            {
                timber.log.Timber.d( "Split Firebase initRemoteConfig",
                    new Object[ 0 ] );

                FirebaseAnalytics.getInstance(
                    TermiusApplication.getTermiusAppContext() )
                        .setUserProperty( "AccountRequiredStatus", "" );

                this.startIfLastPending( intent );
                return Unit.INSTANCE;
            } );
    }

    @Override
    protected void onDestroy()
    {
        this.pendingTasks.cancel();

        super.onDestroy();
    }

    /**
     * decrementAndGet is atomic, so even if the two callbacks run on different threads, exactly
     * one of them sees 0 and starts the next screen. Any further call takes the count below zero
     * and does nothing.
     */
    private final void startIfLastPending(
        final Intent intent )
    {
        if ( this.remainingCount.decrementAndGet() == 0 )
        {
            this.startActivity( intent );
            this.finish();
        }
    }

    public static final class Companion
    {
        private Companion()
        {}
    }

    static
    {
        new SplashScreenActivity.Companion();
    }


    public SplashScreenActivity()
    {
        // One count for each of the two startup callbacks.
        this.remainingCount = new AtomicInteger( 2 );
    }
}
