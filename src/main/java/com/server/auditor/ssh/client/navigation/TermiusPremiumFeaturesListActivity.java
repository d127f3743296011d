/*
 * Shows a list of premium features and, depending on login state, either monthly and yearly
 * purchase buttons or a create-account button. onCreate reads an optional requested feature key
 * from the intent, fills featureItems for a FeatureListAdapter laid out by promoGridHelper, and
 * sets up the toolbar. It then creates a BillingManager that talks back through the PremiumView
 * methods updatePrices and onClose. updatePrices fills the price buttons and routes their clicks
 * to launchPurchase. onActivityResult passes results to billing and reacts to the registration
 * flow by opening TrialLoginActivity or finishing. The static helpers start and startWithFeature
 * launch this screen.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.interactor.UserAccountInteractorImpl;
import com.server.auditor.ssh.client.app.interactor.UserTypeSource;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.billing.PremiumView;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.models.AccountState;
import com.server.auditor.ssh.client.models.ExpiredSubscription;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.ui.GridColumnController;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarTinter;

import java.util.ArrayList;
import java.util.List;

public class TermiusPremiumFeaturesListActivity
extends TransparentStatusBarActivity
implements PremiumView
{
    private RecyclerView featuresRecyclerView;

    private MaterialButton yearlyButton;

    private MaterialButton monthlyButton;

    private TextView saveTitle;

    /**
     * Created in initBilling, which onCreate calls last; set to a null view and destroyed in
     * onDestroy.
     */
    private BillingManager billing;

    /**
     * This field and the next two are looked up only when no user is logged in and stay null
     * otherwise.
     */
    private Button createAccountButton;

    private TextView subscribeNowTitle;

    private TextView oneSubscriptionText;

    /**
     * buildFeatureList only appends to this list, so onCreate relies on it being empty when it
     * runs.
     */
    private List<FeatureListAdapter.Feature> featureItems;

    /**
     * Attached in onCreate and again after each configuration change, using the promo column width
     * dimension; detached in onDestroy and before each reattach.
     */
    private GridColumnController promoGridHelper;

    /**
     * Null unless the launching intent carried a non-zero request_feature_key; forwarded to
     * LoginActivity as "future_type".
     */
    private Integer requestedFeatureKey;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {

        super.onCreate( savedInstanceState );

        this.setContentView( R.layout.termius_premium_features_layout );

        final Intent intent;
        final int n;
        // A value of 0, which is also the default when the extra is missing, counts as no request
        // and leaves requestedFeatureKey null.
        if ( ( n = ( intent = this.getIntent() )
            .getIntExtra( "request_feature_key", 0 ) )
            != 0 )
        {
            this.requestedFeatureKey = n;
        }

        this.featuresRecyclerView =
            this.findViewById( R.id.features_recycler_view );

        this.yearlyButton =
            this.findViewById(
                R.id.yearly_subscription_button );

        this.monthlyButton =
            this.findViewById(
                R.id.monthly_subscription_button );

        this.saveTitle = (TextView) this.findViewById( R.id.save_title );

        final ImageView bottomCenterImage =
            (ImageView) this.findViewById( R.id.bottom_center_image );

        // Theme id 0 gets the ic_updated_devices_dark drawable; any other id gets the regular
        // ic_updated_devices drawable.
        if ( TermiusStorage.getInstance().getThemeId()
            == 0 )
        {
            bottomCenterImage
                .setImageResource(
                    R.drawable.ic_updated_devices_dark );
        }
        else
            bottomCenterImage
                .setImageResource(
                    R.drawable.ic_updated_devices );

        // For a logged-out user, hides the monthly, yearly and savings views, shows the
        // create-account button, and replaces the title and description with the trial texts.
        if ( !TermiusStorage.getInstance().isLoggedIn() )
        {
            this.createAccountButton =
                (Button) this.findViewById( R.id.create_account_button );

            this.subscribeNowTitle =
                (TextView) this.findViewById( R.id.title_subscribe_now );

            this.oneSubscriptionText =
                (TextView) this.findViewById( R.id.one_subscription_text );

            this.monthlyButton.setVisibility( 4 );
            this.yearlyButton.setVisibility( 4 );
            this.saveTitle.setVisibility( 4 );
            this.createAccountButton.setVisibility( 0 );

            this.subscribeNowTitle.setText(
                this.getString( R.string.termius_try_now_title ) );

            this.oneSubscriptionText.setText(
                this.getString( R.string.access_all_features_trial ) );

            this.createAccountButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public final void onClick(
                        final View view )
                    {
                        // Opens LoginActivity in the registration-for-trial action with request
                        // code 3. The requested feature key goes along as "future_type" only when
                        // one was given, and the outcome comes back through onActivityResult.
                        final Intent intent2 = new Intent(
                            TermiusPremiumFeaturesListActivity.this,
                                LoginActivity.class );
                        intent2.setAction( "sa_action_registration_for_trial" );

                        final Integer n;
                        if ( ( n = TermiusPremiumFeaturesListActivity.this.requestedFeatureKey ) != null )
                            intent2.putExtra( "future_type", n );

                        TermiusPremiumFeaturesListActivity.this.startActivityForResult( intent2, 3 );
                    }
                } );
        }

        // Passing true selects the regular header texts; the list is filled before it is handed to
        // the adapter.
        this.buildFeatureList( true );
        this.featuresRecyclerView.setAdapter(
            new FeatureListAdapter( this.featureItems ) );

        // The column width comes from a dimension resource; onConfigurationChanged repeats this
        // call after detaching.
        this.promoGridHelper.attachWithColumnWidth(
            this, this.featuresRecyclerView,
                this.getResources().getDimensionPixelSize(
                    R.dimen.termius_premium_features_promo_column_widdth ) );

        // initBilling runs last because it may call updatePrices at once, which needs the buttons
        // and saveTitle already bound.
        this.setupActionBar();
        this.initBilling();
    }

    @Override
    protected void onDestroy()
    {
        // Detaches this activity as the billing view before the manager is released.
        this.promoGridHelper.detach();
        this.billing.setView( null );
        this.billing.onDestroy();

        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up navigation behaves exactly like Back.
        this.onBackPressed();
        return true;
    }

    public static void start( final Context context )
    {
        // Same as startWithFeature with no key, so the intent carries no request_feature_key
        // extra.
        startWithFeature( context, null );
    }

    @Override
    public void onClose()
    {
        // PremiumView callback that simply finishes this screen.
        this.closeScreen();
    }

    private void closeScreen()
    {
        this.finish();
    }

    /**
     * Picks the plan by view id, either "monthly" or "yearly". A purchase starts only if billing
     * exists and is ready, no SKU is selected yet, and that plan has a non-empty price string. A
     * click from any other id does nothing.
     */
    private void onSubscriptionButtonClick( final View view )
    {
        final int id;

        if ( ( id = view.getId() ) != R.id.monthly_subscription_button )
        {
            if ( id == R.id.yearly_subscription_button )
            {
                final BillingManager billing;
                if ( ( billing = this.billing )!=null &&
                    billing.isReady() &&
                        TextUtils.isEmpty( this.billing.getSelectedSku() ) &&
                            !TextUtils.isEmpty(
                                this.billing.getPriceString( "yearly" ) ) )
                    this.billing.launchPurchase( "yearly" );
            }
        }
        else
        {
            final BillingManager billing;
            if ( ( billing = this.billing ) != null
                && billing.isReady() &&
                TextUtils.isEmpty( this.billing.getSelectedSku() ) &&
                !TextUtils.isEmpty( this.billing.getPriceString( "monthly" ) ) )
                this.billing.launchPurchase( "monthly" );
        }
    }

    @Override
    public void updatePrices()
    {
        final BillingManager billing;
        // Button texts are filled only once a yearly price string exists; until then the buttons
        // keep their layout text.
        if ( ( ( billing = this.billing ) != null && !TextUtils.isEmpty(
                billing.getPriceString( "yearly" ) ) ) )
        {
            final String price;
            final String price2;
            // The monthly and yearly price strings are captured here for reuse in both button
            // labels and passed to getSavings for the saveTitle text.
            this.saveTitle.setText( this.billing.getSavings(
                price = this.billing.getPriceString( "monthly" ),
                    price2 = this.billing.getPriceString( "yearly" ) ) );

            final String s;
            final String s2;
            s = this.getString( R.string.premium_price_plan_button_per_month );
            s2 = this.getString( R.string.premium_price_plan_button_per_year );

            // Each label is the price on one line and the period text on the next. With a
            // 6-character price, the 16dp span covers characters 0 to 6, and the 12dp span covers
            // the newline and period text from 6 to the end.
            final SpannableStringBuilder append;
            ( append = new SpannableStringBuilder() ).append( price2 ).append( "\n" );
            append.setSpan( new AbsoluteSizeSpan( 16, true ), 0, price2.length(), 18 );

            append.append( s2 );
            append.setSpan(
                    new AbsoluteSizeSpan( 12, true ),
                        price2.length(),
                            append.length(),
                                18 );

            this.yearlyButton.setText( append, TextView.BufferType.SPANNABLE );
            final SpannableStringBuilder append2;
            ( append2 = new SpannableStringBuilder() ).append( price ).append( "\n" );
            append2.setSpan( new AbsoluteSizeSpan( 16, true ), 0, price.length(), 18 );

            append2.append( s );
            append2.setSpan( new AbsoluteSizeSpan( 12, true ), price.length(), append2.length(), 18 );
            this.monthlyButton.setText( append2, TextView.BufferType.SPANNABLE );
        }
        // Listeners are set on every call, even with no price yet; onSubscriptionButtonClick then
        // launches nothing while the price string is empty.
        this.yearlyButton.setOnClickListener( view -> this.onSubscriptionButtonClick( view ) );
        this.monthlyButton.setOnClickListener( view -> this.onSubscriptionButtonClick( view ) );
    }

    /**
     * Every result goes to billing first when billing is ready, whatever the request code. The
     * checks below look only at the result code, not at which request it answers.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent)
    {
        super.onActivityResult( n, n2, intent );
        final BillingManager billing;
        if ( ( billing = this.billing ) != null && billing.isReady() )
            this.billing.onActivityResult( n, n2, intent );

        // Result code 2 copies the name and password extras from the returned intent into a
        // TrialLoginActivity intent, sets the onboarding flag, and starts it with request code 4.
        if ( n2 == 2 )
        {
            final Intent intent2;
            ( intent2 = new Intent( this,
                    TrialLoginActivity.class ) )
                        .putExtra(
                            TrialLoginActivity.EXTRA_NAME,
                                intent.getStringExtra(
                                    TrialLoginActivity.EXTRA_NAME ) );

            intent2.putExtra(
                TrialLoginActivity.EXTRA_PASSWORD,
                    intent.getStringExtra(
                        TrialLoginActivity.EXTRA_PASSWORD ) );

            TermiusStorage.getInstance()
                .getPreferences()
                    .edit()

                    .putBoolean(
                        WelcomeActivity.onboardingFlag, true )

                .apply();

            this.startActivityForResult( intent2, 4 );
        }

        // Result code 1 closes this screen.
        if ( n2 == 1 )
            this.finish();
    }

    @Override
    public void onConfigurationChanged( final Configuration configuration )
    {
        super.onConfigurationChanged( configuration );

        // Detaching first keeps a single binding to the recycler view, with the column width
        // re-read for the new configuration.
        this.promoGridHelper.detach();

        this.promoGridHelper.attachWithColumnWidth(
            this, this.featuresRecyclerView,
                this.getResources().getDimensionPixelSize(
                    R.dimen.termius_premium_features_promo_column_widdth ) );

    }

    /**
     * Tints the toolbar only if the layout contains one. Up and the default title are set only if
     * an action bar then exists, which also decides whether the account-state observer is
     * registered.
     */
    private void setupActionBar()
    {
        final Toolbar toolbar;
        if ( ( toolbar = (Toolbar) this.findViewById(
            R.id.toolbar ) )
                != null )
        {
            this.setSupportActionBar( toolbar );

            ToolbarTinter.tintToolbar(
                toolbar,
                ThemeUtils.resolveThemeAttribute(
                    this,
                        R.attr.toolbarElementColor ) );
        }

        final ActionBar supportActionBar;
        if ( ( supportActionBar = this.getSupportActionBar() ) != null )
        {
            supportActionBar.setDisplayHomeAsUpEnabled( true );
            supportActionBar.setDefaultDisplayHomeAsUpEnabled( true );
            supportActionBar.setTitle(
                R.string.termius_premium_features_action_bar_title_1 );

            // A new UserAccountInteractorImpl with a no-op refresh callback supplies the account
            // state, observed with this activity as lifecycle owner.
            new UserAccountInteractorImpl(
                TermiusStorage.getInstance()
                    .getPreferences(),
                        TermiusStorage.getInstance()
                            .getSecureStorage(),

                new UserTypeSource.Refreshable()
                {
                    @Override
                    public void onRefresh() {}
                }

            )
                .getState()
                    .observe(
                        this,

                        new Observer<AccountState>()
{
    @Override
    public void onChanged(
        final AccountState accountState )
    {
        // Switches to the expired title only for an inactive ExpiredSubscription and only while
        // the activity is at least resumed; a state delivered earlier leaves the default title.
        if ( accountState instanceof ExpiredSubscription
            && !accountState.isActive()
                && TermiusPremiumFeaturesListActivity.this.getLifecycle()
                    .getCurrentState()
                        .isAtLeast( Lifecycle.State.RESUMED ) )
        {
            supportActionBar.setTitle(
                R.string.termius_premium_features_action_bar_title_expired );
        }
    }
}

                        );
        }
    }

    /**
     * This activity is set as the billing view before the readiness check. If billing is already
     * ready, prices are filled at once; otherwise the buttons keep their layout text until
     * updatePrices is called.
     */
    private void initBilling()
    {
        ( this.billing =
            new BillingManager( this ) )
                .setView( this );

        if ( this.billing.isReady() )
            this.updatePrices();
    }

    /**
     * Appends 19 rows in a fixed order: a basic header, an empty row, a premium header, then 16
     * feature rows. The flag b chooses between the regular and the "expired" header texts and is
     * passed unchanged to every feature row; onCreate passes true.
     */
    private void buildFeatureList( final boolean b )
    {
        if ( b )
        {
            this.featureItems.add( FeatureListAdapter.Feature.header(
                this.getString( R.string.termius_basic_features_header ) ) );
        }
        else
        {
            this.featureItems.add( FeatureListAdapter.Feature.header(
                this.getString( R.string.termius_basic_features_header_expired ) ) );
        }
        this.featureItems.add( FeatureListAdapter.Feature.empty() );
        if ( b )
        {
            this.featureItems.add( FeatureListAdapter.Feature.header(
                this.getString( R.string.termius_premium_features_header ) ) );
        }
        else
        {
            this.featureItems.add( FeatureListAdapter.Feature.header(
                this.getString( R.string.termius_premium_features_header_expired ) ) );
        }

        // Every feature row takes a title string, a subtitle string and the same flag b; the row
        // order here is the display order.
        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_sync_title ),
                        this.getString(
                            R.string.termius_premium_features_sync_subtitle ),
                                b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_sftp_title ),
                        this.getString(
                            R.string.termius_premium_features_sftp_subtitle ),
                                b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_dns_discover_title ),
                        this.getString(
                            R.string.termius_premium_features_dns_discover_subtitle ),
                                b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_proxy_title ),
                        this.getString(
                            R.string.termius_premium_features_proxy_subtitle ),
                                b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString( R.string.termius_premium_features_snippets_title ),
                    this.getString(
                        R.string.termius_premium_features_snippets_subtitle ),
                            b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString( R.string.termius_premium_features_tabs_title ),
                    this.getString( R.string.termius_premium_features_tabs_subtitle ),
                        b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_paste_pass_title ),
                        this.getString(
                            R.string.termius_premium_features_paste_pass_subtitle ),
                                b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_autocomplete_title ),
                        this.getString(
                            R.string.termius_premium_features_autocomplete_subtitle ),
                                b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_aws_import_title ),
                        this.getString(
                            R.string.termius_premium_features_aws_import_subtitle ),
                                b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_ssh_agent_title ),
                        this.getString(
                            R.string.termius_premium_features_ssh_agent_subtitle ),
                                b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_variables_title ),
                        this.getString(
                            R.string
                                .termius_premium_features_variables_subtitle ),
                                    b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_jump_host_title ),
                        this.getString(
                            R.string
                                .termius_premium_features_jump_host_subtitle ),
                                    b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_fingerprint_title ),
                        this.getString(
                            R.string.termius_premium_features_fingerprint_subtitle ),
                                b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_lock_pattern_title ),
                        this.getString(
                            R.string.termius_premium_features_lock_pattern_subtitle ),
                                b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString( R.string.termius_premium_features_widget_title ),
                    this.getString( R.string.termius_premium_features_widget_subtitle ),
                        b ) );

        this.featureItems.add(
            FeatureListAdapter.Feature.create(
                this.getString(
                    R.string.termius_premium_features_cli_title ),
                        this.getString( R.string.termius_premium_features_cli_subtitle ),
                            b ) );

    }

    /**
     * Adds a launch flag and adds request_feature_key only for a non-null key. A key of 0 is still
     * put in the intent, but onCreate treats it as no request.
     */
    public static void startWithFeature(
        final Context context ,
        final Integer n )
    {
        final Intent intent;
        ( intent = new Intent( context, TermiusPremiumFeaturesListActivity.class ) )
            .setFlags( 67108864 );

        if ( n != null )
            intent.putExtra( "request_feature_key", n );

        context.startActivity( intent );
    }


    /**
     * Creating these here lets onCreate append to featureItems and attach promoGridHelper without
     * null checks; requestedFeatureKey stays null until onCreate reads the intent.
     */
    public TermiusPremiumFeaturesListActivity()
    {
        this.featureItems = new ArrayList<FeatureListAdapter.Feature>();
        this.promoGridHelper = new GridColumnController();
        this.requestedFeatureKey = null;
    }
}
