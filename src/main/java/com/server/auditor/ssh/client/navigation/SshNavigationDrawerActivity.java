/*
 * Hosts the main screen: a navigation drawer and a bottom menu that swap list fragments into one
 * content frame, tied to background sync results and re-authentication. A drawer tap only records
 * selectedFragment. The drawer's close callback then hands it to FragmentNavigator, which commits
 * a replace transaction and saves the section so it can be restored on the next launch or resume.
 * Sync service results arrive in onServiceCallback, which refreshes lists through local
 * broadcasts, records the sync time, and starts migration, relogin or the master-password dialog
 * on 401 responses. EventBus subscriptions are live only between onStart and onStop. Incoming
 * intents are wrapped in IntentActionHandler and queued on SessionManager.
 */
package com.server.auditor.ssh.client.navigation;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.OpenableColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.utils.CustomTypefaceSpan;
import com.valmenex.termius.libtermius.wrappers.KeyboardInteractiveRequestActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.adapters.common.SyncPanelViewHolder;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.changepassword.SessionCleaner;
import com.server.auditor.ssh.client.app.migration.AccountExperimentHelper;
import com.server.auditor.ssh.client.app.migration.ExperimentHelper;
import com.server.auditor.ssh.client.app.migration.MenuBottomCtaVariant;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.billing.PremiumView;
import com.server.auditor.ssh.client.billing.PurchaseScreenHelper;
import com.server.auditor.ssh.client.billing.SubscriptionStateViewModel;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.callbacks.DualActionListener;
import com.server.auditor.ssh.client.callbacks.HostActionListener;
import com.server.auditor.ssh.client.callbacks.SelectionMarker;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.MasterPasswordDialog;
import com.server.auditor.ssh.client.crypto.api.KeyStoredListener;
import com.server.auditor.ssh.client.crypto.api.MasterPasswordCallbacks;
import com.server.auditor.ssh.client.keystorage2.ApiKeyStorage;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.containers.QuickConnectListener;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupSelectionHandler;
import com.server.auditor.ssh.client.fragments.hostngroups.HostActionHandler;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.snippets.PortKnockingEditFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetEditFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetPagerFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetsFragment;
import com.server.auditor.ssh.client.fragments.snippets.SyncHandler;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorManager;
import com.server.auditor.ssh.client.help.LicensesFragment;
import com.server.auditor.ssh.client.help.SupportFragment;
import com.server.auditor.ssh.client.keymanager.SshKeyFileImporter;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.keymanager.export.SshKeyExporter;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.updater.TitleUpdater;
import com.server.auditor.ssh.client.notifications.PushServicesFactory;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.receivers.NetworkBroadcastReceiver;
import com.server.auditor.ssh.client.session.model.SessionFlag;
import com.server.auditor.ssh.client.settings.SettingsContainerFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.ssh.terminal.completion.DefaultDictionary;
import com.server.auditor.ssh.client.ssh.terminal.completion.HistoryCompletion;
import com.server.auditor.ssh.client.ssh.terminal.completion.MikrotikDictionary;
import com.server.auditor.ssh.client.ssh.terminal.completion.SnippetCompletion;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SyncConstants;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.UnauthorizedApiResponseEvent;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.ui.BooleanFlag;
import com.server.auditor.ssh.client.ui.connections.ConnectionsController;
import com.server.auditor.ssh.client.connections.ConnectionsFragment;
import com.server.auditor.ssh.client.ui.groups.GroupEditFragment;
import com.server.auditor.ssh.client.ui.hosts.HostDuplicateFragment;
import com.server.auditor.ssh.client.ui.hosts.HostEditFragment;
import com.server.auditor.ssh.client.ui.local.LocalChangeAndConnectFragment;
import com.server.auditor.ssh.client.ui.local.LocalEditFragment;
import com.server.auditor.ssh.client.history.HistoryActions;
import com.server.auditor.ssh.client.history.HistoryDetailsFragment;
import com.server.auditor.ssh.client.history.HistoryFragment;
import com.server.auditor.ssh.client.identities.BaseIdentityDeleter;
import com.server.auditor.ssh.client.identities.IdentityEditFragment;
import com.server.auditor.ssh.client.identities.KeychainFragment;
import com.server.auditor.ssh.client.ui.keys.KeyDeleteController;
import com.server.auditor.ssh.client.knownhosts.KnownHostInfoFragment;
import com.server.auditor.ssh.client.knownhosts.KnownHostsController;
import com.server.auditor.ssh.client.knownhosts.KnownHostsFragment;
import com.server.auditor.ssh.client.ui.portforwarding.PFRulesController;
import com.server.auditor.ssh.client.portforwarding.PortForwardingFragment;
import com.server.auditor.ssh.client.ui.portforwarding.RuleEditFragment;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectBaseFragment;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.HostIntentParser;
import com.server.auditor.ssh.client.utils.HotkeyMatcher;
import com.server.auditor.ssh.client.utils.RemoteConfigManager;
import com.server.auditor.ssh.client.utils.ShortcutUtils;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarTinter;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;
import com.server.auditor.ssh.client.utils.binaries.BinaryInstaller;
import com.server.auditor.ssh.client.utils.connection.GroupActions;
import com.server.auditor.ssh.client.utils.connection.HostRepository;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogs;
import com.server.auditor.ssh.client.utils.dialogs.AppRater;
import com.server.auditor.ssh.client.utils.dialogs.BrandingDialog;
import com.server.auditor.ssh.client.utils.dialogs.MergeIssueDialog;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;
import com.server.auditor.ssh.client.widget.OutdatedAppDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.greenrobot.eventbus.Subscribe;

public class SshNavigationDrawerActivity extends SshBaseFragmentActivity implements
        SelectionMarker,
        SyncCallbackResultReceiver,
        QuickConnectListener,
        HotkeyHandler.HotkeyHost,
        NavigationView.OnNavigationItemSelectedListener,
        PremiumView {

    /**
     * Static, so the throttle in onResume is shared by every instance of this activity. It holds
     * the wall-clock millis of the last time a keyboard-interactive request was detected on
     * resume, whether or not it was launched.
     */
    private static long lastKeyboardInteractiveLaunchTime;

    /**
     * Package-private and assigned in initNavViews, so anything that touches the drawer must run
     * after onCreate has reached that call.
     */
    DrawerLayout drawerLayout;

    /**
     * Receives only the key events that HotkeyMatcher accepts as terminal hotkeys, through
     * dispatchKeyToNavigator.
     */
    private HotkeyHandler keyEventHandler = new HotkeyHandler();

    private TitleUpdater toolbarUpdater;
    /**
     * Set from the result of SessionManager.bindService in onResume. onDestroy unbinds only when
     * it is set, then clears it.
     */
    private boolean serviceBound = false;
    private SupportFragment feedbackFragment = new SupportFragment();
    private ConnectionsFragment terminalsFragment = new ConnectionsFragment();
    private BucketListFragment hostsFragment = new BucketListFragment();
    private PortForwardingFragment pfRulesFragment = new PortForwardingFragment();
    private KeychainFragment keychainsFragment = new KeychainFragment();
    private SnippetPagerFragment snippetsPanelFragment = new SnippetPagerFragment();
    private SettingsContainerFragment settingsFragment = new SettingsContainerFragment();
    private HistoryFragment historyFragment = new HistoryFragment();
    private KnownHostsFragment knownHostsFragment = new KnownHostsFragment();
    private RefreshReceiver refreshReceiver = new RefreshReceiver();
    /**
     * currentFragment is what sits in the content frame. selectedFragment is the choice made in
     * the drawer, which onDrawerClosed applies when it differs. commitFragment and the back-stack
     * listener set both to the same fragment.
     */
    private Fragment currentFragment, selectedFragment;
    private FragmentSection currentSection;
    /**
     * Fetched once at construction. Every persisted flag used below (last section, sync state,
     * unauthorized flag) goes through this instance.
     */
    private AppPreferences preferences = TermiusStorage.getInstance().getPreferences();
    private FragmentNavigator fragmentNavigator = new FragmentNavigator();
    private NetworkBroadcastReceiver networkReceiver = new NetworkBroadcastReceiver();

    private SyncServiceHelper syncServiceHelper;

    /**
     * Null means no master-password dialog exists. startAuthFlow replaces it while reloginPending
     * is set, and relogin success or onSessionLocked clears it.
     */
    private MasterPasswordDialog masterPasswordDialog = null;
    /**
     * Set after one 401 has reset the authorization state, so further 401s in the same cycle do
     * not reset it again. It is cleared when new keys are stored or the password changes.
     */
    private boolean authRetryPending;
    /**
     * Starts true so the first startAuthFlow call builds a dialog. It becomes false once the
     * dialog is shown, and true again when a password is entered, which lets the next auth failure
     * rebuild the dialog.
     */
    private boolean reloginPending = true;

    private ListenerManager listenerManager;

    private BillingManager billingManager;
    private HostRepository syncPanelHelper;

    private DrawerViewModel navigationViewModel;

    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    /**
     * Set by IntentActionHandler branches after they write LastOpenedFragment. onResume then pops
     * the back stack, restores that section and clears the flag.
     */
    private boolean openFragmentOnResume = false;
    /**
     * Maps navigation menu item ids to the fragments they open. SparseArray keeps its keys sorted,
     * so the position-based lookup in getHostName follows id order, not insertion order.
     */
    private SparseArray<CountProvider> drawerFragments = new SparseArray<>();
    private PFRulesController pfRulesController;
    private HostsDBAdapter hostsDBAdapter;
    private PFRulesDBAdapter pfRulesDBAdapter;
    private SnippetDBAdapter snippetDBAdapter;
    private PortKnockingDBAdapter portKnockingDBAdapter;
    private IdentityDBAdapter identityDBAdapter;
    private UserAuthModel userAuthModel;
    private HostActionHandler hostsController;
    private BaseIdentityDeleter identitiesController;
    private TwoFactorManager twoFactorController;
    private boolean migrationStarted = false;
    private MergeIssueDialog bulkBadRequestHandler;
    /**
     * Holds the second argument of the password dialog callback until the relogin response
     * arrives, where it is used to regenerate encryption keys. It is emptied on destroy.
     */
    private String reloginPassword = "";
    private RemoteConfigManager remoteConfigHelper = new RemoteConfigManager();
    private long lastDrawerOpenTime;
    private ProgressDialogHelper progressDialog;

	private NavigationView bottomNavView;

    private NavigationView navView;
    private GroupActions groupSelector;

    private Toast toast;
    private KnownHostInfoFragment selectedKnownHost;
    private SnippetsFragment snippetsFragment;
	/**
	 * Set when popping the quick-connect screen threw IllegalStateException. onStart retries the
	 * pop if that screen is still in the content frame.
	 */
	private boolean pendingQuickConnectPop;
	private SftpFragment sftpFragment;

    /**
     * Registers four completion sources on the CompletionEngine singleton: snippets for unknown
     * mode, history as fallback, DefaultDictionary as base and MikrotikDictionary as preferred.
     * onCreate calls this on a plain background thread, so it can finish after onCreate returns.
     */
    private void initTerminalHandlers() {
        app.completion.CompletionEngine manager = app.completion.CompletionEngine.getInstance();
        manager.setUnknownModeSource(SnippetCompletion.getInstance());
        manager.setFallbackSource(HistoryCompletion.getInstance());
        manager.setBaseSource(DefaultDictionary.getInstance());
        manager.setPreferredSource(MikrotikDictionary.getInstance());
    }

    private void initSyncPanel() {
        // The holder instance is not stored. The lambda it receives opens the user profile screen.
        new SyncPanelViewHolder(navView, this, v -> openUserProfile());
    }

    /**
     * Binds both NavigationViews to onNavigationItemSelected and observes login state to reshape
     * the bottom menu. It also applies the bold asset font to every top-level item and installs
     * the drawer toggle, whose close callback performs deferred fragment switches. It must run
     * after initToolbar, because the toggle is built with the toolbar.
     */
    private void initNavViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    bottomNavView = (NavigationView) findViewById(R.id.nav_view_bottom);
        bottomNavView.setNavigationItemSelectedListener(this);

        navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
        TermiusStorage storage = TermiusStorage.getInstance();
        LiveData<Boolean> isLogged = storage.getLoginState();
        timber.log.Timber.d("register to observe isLogined initializeNavViews", new Object[0]);
        // The observer is tied to this activity's lifecycle, so updateBottomMenu runs on each
        // login-state change while the activity is started and stops after destroy.
        isLogged.observe(this, (loggedIn) -> updateBottomMenu(loggedIn));

        final Menu menu = navView.getMenu();
	    final Menu bottomMenu = bottomNavView.getMenu();
        // Only top-level items get the font. Items inside submenus keep their default title style.
        for(int i = 0; i < menu.size(); i++) applyMenuTypeface(menu.getItem(i));
	    for(int i = 0; i < bottomMenu.size(); i++) applyMenuTypeface(bottomMenu.getItem(i));

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                // onNavigationItemSelected only records selectedFragment and closes the drawer, so
                // the actual switch happens here, after the drawer has closed. Reselecting the
                // fragment already shown does nothing.
                if (selectedFragment != null) {
                    if (!currentFragment.equals(selectedFragment)) {
                        fragmentNavigator.selectFragment(selectedFragment);
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The counters are refreshed on every open, so the badge numbers match the live
                // terminal and port-forwarding sessions.
                updateNavCounters();
                hideKeyboard();
                // Recorded on every open, but nothing else in this class reads it.
                lastDrawerOpenTime = System.currentTimeMillis();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };

        // The toggle also serves as the DrawerListener, which drives the indicator animation and
        // the open and close callbacks above.
        drawerLayout.setDrawerListener(drawerToggle);

        initSyncPanel();
        styleNavItem(R.id.themes_nav_item);
    }

    /**
     * Counts a launch and may show the rating prompt, but not when the activity was started with
     * ACTION_VIEW, such as when opening a file.
     */
    private void initAppState() {
        Intent intent = getIntent();
        if (!isViewIntent(intent)) {
            AppRater.incrementLaunchCount(preferences);
            AppRater.rateIfNeeded(SshNavigationDrawerActivity.this);
        }
    }

    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The listener must exist before registration. listenerManager is created in onCreate
        // ahead of this call.
        networkReceiver.setListener(listenerManager.syncListener);
        registerReceiver(networkReceiver, filter);
    }

    private void registerRefreshReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        // Both actions are sent by sendConnectionsRefresh and sendSshKeysRefresh through the same
        // LocalBroadcastManager, so they stay in-process.
        intentFilter.addAction("com.valmenex.gloria.SA_REFRESH_CONNECTIONS");
        intentFilter.addAction("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
        manager.registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * Shows the master-password dialog used to log in again after an authorization failure. It
     * returns early while the app is locked, while a dialog exists and no relogin is pending,
     * before twoFactorController exists, and while the two-factor dialog is showing. An existing
     * dialog is hidden and replaced. The new one is shown only for a logged-in user; otherwise
     * reloginPending stays true and a later call rebuilds it.
     */
    private void startAuthFlow() {
        if (TermiusApplication.isAppLocked()) return;
        if (masterPasswordDialog == null || reloginPending) {
            if (twoFactorController == null || twoFactorController.isDialogShowing()) {
                return;
            }
            if (masterPasswordDialog != null) {
                masterPasswordDialog.hide();
                masterPasswordDialog = null;
            }
            masterPasswordDialog = createAuthSession(this);
            masterPasswordDialog.setListener(new MasterPasswordCallbacks() {
                @Override
                public void onPasswordEntered(String temp, String passPhrase) {
                    // Set before the request is sent, so a failed relogin lets startAuthFlow build
                    // a fresh dialog.
                    reloginPending = true;
                    startRelogin(temp, passPhrase);
                }

                @Override
                public void onPasswordChanged() {
                    masterPasswordDialog = null;
                    authRetryPending = false;
                }

                @Override
                public void onSessionLocked() {
                    masterPasswordDialog.hide();
                    masterPasswordDialog = null;
                }
            });
            if (TermiusStorage.getInstance().isLoggedIn()) {
                reloginPending = false;
                masterPasswordDialog.showDialog();
            }
        }
    }

    /**
     * Reopens the section stored under LastOpenedFragment. getLastFragment falls back to hosts for
     * a missing or unknown value.
     */
    private void restoreLastFragment() {
        Fragment restoredFragment = fragmentNavigator.getLastFragment();
        fragmentNavigator.selectFragment(restoredFragment);
    }

    /**
     * Goes through getCurrentHostName, which starts UserProfileActivity. The title string it
     * returns is not used here.
     */
    private void openUserProfile() {
        getCurrentHostName();
    }

    private void openTeamSubscriptionExpired() {
        TeamSubscriptionExpiredActivity.start(this);
    }

    /**
     * Runs the API migration at most once per activity instance. A missing push token is sent as
     * the literal text "null".
     */
    private void startMigration() {
        if (!migrationStarted) {
            migrationStarted = true;
            timber.log.Timber.d("Start migaration", new Object[0]);
            String pushToken = PushServicesFactory.create(this).getToken();
            if (pushToken == null) {
                pushToken = "null";
            }
            MigrationDeviceModel migrationDeviceModel = new MigrationDeviceModel();
            migrationDeviceModel.setPushToken(pushToken);
            AdapterRegistry.getInstance().getSyncServiceHelper().migrateAPI(migrationDeviceModel);
        }
    }

	/**
	 * Consumes the quick-connect action from the current intent. After the screen is shown, the
	 * intent is replaced with an empty one so the next onResume does not open it again.
	 */
	private void handleQuickConnectAction() {
		if ("action_open_quick_connect".equals(getIntent().getAction())) {
			FragmentNavigator navigator = this.fragmentNavigator;
			if (navigator != null) {
				navigator.showQuickConnect(null);
				setIntent(new Intent());
			}
		}
	}

	private void unregisterRefreshReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(refreshReceiver);
    }

    /**
     * Also drops the sync listener and nulls the receiver, so it is meant to run once per
     * instance. onDestroy is its caller.
     */
    private void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
        networkReceiver.setListener(null);
        listenerManager.syncListener = null;
        networkReceiver = null;
    }

	/**
	 * Badge values come directly from SessionManager's live session id lists. setNavCount blanks a
	 * badge when the count is zero.
	 */
	private void updateNavCounters() {
		int terminalCount = SessionManager.getInstance().getTerminalSessionIds().size();
		setNavCount(R.id.terminals_nav_item, terminalCount);

		int pfCount = SessionManager.getInstance().getPFSessionsIds().size();
		setNavCount(R.id.pf_rules_nav_item, pfCount);
	}

	/**
	 * Rebuilds drawerFragments from the fixed set. The SFTP and snippets entries are added, and
	 * their menu items shown, only for a logged-in user with pro mode active. Every other case
	 * removes and hides them.
	 */
	private void updateNavForSession() {
		resetFragmentMap();
		TermiusStorage storage = TermiusStorage.getInstance();
        if (storage.isLoggedIn()) {
			if (storage.isProModeActive()) {
				getSftpFragment();
				getSnippetsFragment();
			} else {
				hideOptionalNavItems();
			}
		} else {
			hideOptionalNavItems();
		}
	}

	/**
	 * EventBus delivers this only between onStart and onStop, while the activity is registered.
	 */
	@Subscribe
	public void handleUnauthorizedApiResponse(UnauthorizedApiResponseEvent unauthorizedApiResponseEvent) {
		startAuthFlow();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		timber.log.Timber.d("OnActivityResult in NavigationDrawerActivity requestCode = %d", new Object[]{requestCode});
		// Request codes handled here: 4 is used by showWelcomeIfNeeded, startTrialLogin and the
		// forced-logout login, and 3 shares its branch. 1105 comes from importSshKeyFile. 112 is
		// also invoked directly by onServiceCallback after a successful login. 32459 is forwarded
		// to billing.
		switch (requestCode) {
			case 3:
			case 4: {
				getSupportFragmentManager().popBackStack();
				if (resultCode == 2) {
					// Request 3 starts the trial login with isTrial true and request 4 with false.
					// The data intent must carry the name and password extras.
					startTrialLogin(data, requestCode == 3);
				}
				if (resultCode == 1 || resultCode == 3) {
					fragmentNavigator.selectFragment(hostsFragment);
					if (resultCode == 1) {
						openUserProfile();
					}
				}
				// While the account-required experiment is active, cancelling the welcome or login
				// flow finishes this activity instead of leaving a logged-out main view.
				if (resultCode == RESULT_CANCELED && AccountExperimentHelper.instance.getRequiredAccountExperiment().equals("AccountIsRequired")) {
					finish();
				}
				break;
			}
			case 112:
				if (resultCode == 200 || resultCode == 201) {
					getSupportFragmentManager().popBackStack();
					fragmentNavigator.selectFragment(hostsFragment);
					// A successful login lands on hosts and clears any check left on bottom menu
					// items.
					uncheckMenuItems(bottomNavView.getMenu());
				}
				break;
			case 1105:
				if (resultCode == RESULT_OK) {
					FragmentNavigator navigator = fragmentNavigator;
					if (navigator != null) {
						navigator.selectFragment(keychainsFragment);
					}
				}
				break;
			case 32459:
				if (data != null) {
					// Reads back the billing manager that publishBillingManager placed in the view
					// model. If it was never published, the result is dropped.
					BillingManager billing = (BillingManager) navigationViewModel.getSelection().getValue();
					if (billing != null) {
						billing.onActivityResult(requestCode, resultCode, data);
					}
				}
				break;
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Keeps the toolbar title in sync for every attached fragment that implements
		// CountProvider.
		notifyToolbarUpdater(fragment);
	}

	@Override
	public void onBackPressed() {
		// Order matters. An open drawer is closed first. Then the hosts list, the SFTP browser and
		// the rule editor each get a chance to consume the press, and super runs only when the one
		// in front reports it can go back.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else if (hostsFragment != null && hostsFragment.isVisible()) {
			if (hostsFragment.handleBackPressed()) {
				super.onBackPressed();
			}
		} else if (sftpFragment != null && currentFragment == sftpFragment) {
			if (sftpFragment.canGoBack()) {
				super.onBackPressed();
			}
		} else if (currentFragment instanceof RuleEditFragment) {
			RuleEditFragment pfRuleCreatingFragment = (RuleEditFragment) currentFragment;
			if (pfRuleCreatingFragment.canGoBack()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Marked not ready before anything can sync. The connectivity listener's second action
		// sets it back to true.
		TermiusStorage.getInstance().setNetworkReady(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_main);

		TermiusStorage storage = TermiusStorage.getInstance();
		navigationViewModel = ViewModelProviders.of(this).get(DrawerViewModel.class);
		// The result is not kept. The call only creates the view model in this activity's scope.
		ViewModelProviders.of(this).get(HostViewModel.class);

		restoreSyncState();

		billingManager = new BillingManager(this);
		billingManager.setView(this);

		String progressDialogText = getResources().getString(R.string.progressdialog_logout);
		progressDialog = new ProgressDialogHelper(progressDialogText);

		BinaryInstaller.installBash(this);
		AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
		initToolbar();

		// Flushes pending fragment transactions before fragments are wired and the last section is
		// restored.
		getSupportFragmentManager().executePendingTransactions();

		// Must come before registerConnectivityReceiver, the controllers below and
		// restoreLastFragment, because all of them read its listener fields.
		listenerManager = new ListenerManager();

		authRetryPending = false;

		initNavViews();
		bulkBadRequestHandler = new MergeIssueDialog();

		twoFactorController = new TwoFactorManager(this);

		hostsDBAdapter = adapterRegistry.getHostsDBAdapter();
		pfRulesDBAdapter = adapterRegistry.getPFRulesDBAdapter();
        snippetDBAdapter = adapterRegistry.getSnippetDBAdapter();
		portKnockingDBAdapter = adapterRegistry.getPortKnockingDBAdapter();
		identityDBAdapter = adapterRegistry.getIdentityDBAdapter();
		syncServiceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
		syncServiceHelper.addListener(this);

		// Starts the onboarding flow with request code 4 when the onboarding flag is unset and
		// nobody is logged in.
		showWelcomeIfNeeded();
		syncPanelHelper = adapterRegistry.getSyncManager(syncServiceHelper);

		groupSelector = new GroupActions(this, listenerManager.groupListener, syncServiceHelper);

		ConnectionsController connectionsController = new ConnectionsController(this, listenerManager.connectionListener);

		HistoryActions historyController = new HistoryActions(this, listenerManager.connectionListener, listenerManager.popupListener);

		KnownHostsController knownHostsActions = new KnownHostsController(listenerManager.knownHostListener);

		// The anonymous subclasses route item taps back into this activity: a host opens its
		// editor, a rule opens its edit screen and an identity opens the identity editor.
		hostsController = new HostActionHandler(this, listenerManager.groupListener, syncPanelHelper, listenerManager.connectionListener, hostsDBAdapter) {
			@Override
			public void onHostAction(long parentGroupId, Host host) {
				openHostFragment(host);
			}
		};

		pfRulesController = new PFRulesController(this, listenerManager.pfRuleListener, pfRulesDBAdapter) {
			@Override
			public void onRuleSelected(long parentId, RuleDBModel model) {
				openPfRule(model);
			}
		};

		// The override opens the identity editor for the given id and model.
		identitiesController = new BaseIdentityDeleter(adapterRegistry.getIdentityApiAdapter(), identityDBAdapter) {
			@Override
			public void deleteIdentityModel(long id, Identity identity) {
				openIdentity(id, identity);
			}
		};

		GroupSelectionHandler groupHandler = new GroupSelectionHandler() {
			@Override
			public void onGroupSelected(GroupDBModel group) {
				// A null group is ignored. Otherwise its edit screen is pushed onto the back
				// stack.
				if (group == null) return;
				fragmentNavigator.showGroup(group);
			}

			@Override
			public void onGroupsSelected(List<GroupDBModel> groups, Long groupId) {
				groupSelector.confirmDelete(groups, groupId);
			}
		};

		initFloatingMenu();

		terminalsFragment.setCallback(connectionsController);
		terminalsFragment.setQuickConnectListener(this);

		hostsFragment.setHostActionHandler(hostsController);
		hostsFragment.setGroupSelectionHandler(groupHandler);

		pfRulesFragment.setPfListener(pfRulesController);

		KeyDeleteController deleteController =
				new KeyDeleteController(new AlertDialog.Builder(this));
		deleteController.setOnKeysDeletedListener(() ->
				EventBusHolder.getEventBus().post(new KeychainFragment.IdentityUpdateEvent()));

		keychainsFragment.setItemListener(identitiesController);
		keychainsFragment.setKeyDeleter(deleteController);

		historyFragment.setActions(historyController);
		knownHostsFragment.setController(knownHostsActions);
		// Loads the known-hosts list once at startup, through the same callback that runs after
		// changes.
		listenerManager.knownHostListener.onDataChanged();

		// Intent actions are handled only on a fresh create, so a recreation does not replay the
		// launching intent.
		if (savedInstanceState == null) {
			SessionManager.getInstance().enqueueIntentHandler(new IntentActionHandler(getIntent()));
		}

		registerRefreshReceiver();
		registerConnectivityReceiver();

		// LiveData delivers this once the activity is started and on every change, so the optional
		// drawer entries follow login and pro state. An explicit false opens the
		// team-subscription-expired screen; null does nothing extra.
		storage.getTeamSubscriptionState().observe(this, (isLogged) -> {
			updateNavForSession();
			if ((isLogged != null) && !isLogged) {
				openTeamSubscriptionExpired();
			}
		});

		fragmentNavigator.addBackStackListener();

		// Runs after addBackStackListener, so the pop inside selectFragment updates
		// currentFragment through the listener.
		restoreLastFragment();
		PurchaseScreenHelper purchaseScreenHelper = new PurchaseScreenHelper(this);
		BrandingDialog brandingHelper = new BrandingDialog(this);
		// The rating logic runs only when neither the purchase screen nor the branding dialog is
		// shown, so at most one of these prompts appears at startup.
		if (!purchaseScreenHelper.shouldShowPurchaseScreen() && !brandingHelper.showIfNeeded()) {
			initAppState();
		}

		toolbarUpdater = new TitleUpdater(getSupportActionBar());
		// Cache clearing and completion setup run off the main thread, and nothing here waits for
		// them.
		new Thread(() -> {
			SshKeyExporter.clearCache();
			initTerminalHandlers();
		}).start();

		if (TermiusStorage.isThemeChanged()) {
			TermiusStorage.setThemeChanged(false);
		}

		drawerLayout.setScrimColor(getResources().getColor(R.color.black_alpha_30));
	}

	/**
	 * Tears down what setup created: SFTP sessions, the session service binding, both receivers,
	 * the kept relogin password and the sync listener.
	 */
	@Override
	public void onDestroy() {
        timber.log.Timber.d("SessionManager: SshNavDrawerActivity onDestroy", new Object[0]);
        SessionManager.getInstance().disconnectAllSftpSessions();
        if (serviceBound) {
            try {
                timber.log.Timber.d("SessionManager: SshNavDrawerActivity onDestroy unbindService", new Object[0]);
                SessionManager.getInstance().unbindService(this);
            } catch (IllegalArgumentException e) {
                Crashlytics.logException(e);
            }
            serviceBound = false;
        } else {
            timber.log.Timber.d("SessionManager: SshNavDrawerActivity onDestroy service is not binded", new Object[0]);
        }
		unregisterRefreshReceiver();
        unregisterNetworkReceiver();
        clearSecureValues();
        syncServiceHelper.removeListener(this);
		SshKeyExporter.clearCache();
        super.onDestroy();
    }

	@Subscribe
	public void onHotkeysToastEvent(HotkeysToastEvent event) {
		// Cancels the previous toast first, so rapid hotkey messages replace each other instead of
		// queueing.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, event.getMessage(), Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// While the SFTP browser is visible, the delete key calls canGoForward on it and is
		// consumed. The return value is ignored.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			if (sftpFragment != null && sftpFragment.isVisible()) {
				sftpFragment.canGoForward();
				return true;
			}

		}
		return super.onKeyUp(keyCode, event);
	}

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SessionManager.getInstance().enqueueIntentHandler(new IntentActionHandler(intent));
        setIntent(intent);
    }

    @Override
	protected void onPause() {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		}

		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
		// Replaces the toggle's default click. With fragments on the back stack the icon pops one
		// entry; otherwise it opens or closes the drawer.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
					getSupportFragmentManager().popBackStack();
				} else {
				    if (drawerLayout != null) {
                        if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                            drawerLayout.openDrawer(Gravity.START);
                        } else {
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                    }
				}
			}
		});
	}

	@Override
	public void onQuickConnect(View sender) {
		// Closes a pushed snippets screen before quick connect is shown.
		popSnippetsIfShown();
		fragmentNavigator.showQuickConnect(sender);
	}

    @Override
	public void onResume() {
		super.onResume();
		// Compares the current push token with the copy in secure storage. When they differ, the
		// new token is stored, a resend flag is set and, for a logged-in user, the device is
		// activated again. The listener is scoped to this activity, so it is dropped when the
		// activity stops.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(this, new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				// Failed tasks are ignored. An exception from getResult or a null result is only
				// logged.
				if (!task.isSuccessful()) return;

				InstanceIdResult instanceIdResult;
				try {
					instanceIdResult = task.getResult();
				} catch (Throwable e) {
					Crashlytics.logException(e);
					return;
				}
				if (instanceIdResult == null) {
					try {
						Crashlytics.logException(task.getException());
					} catch (Throwable e) {
						Crashlytics.logException(e);
					}
					return;
				}
				String deviceToken = instanceIdResult.getToken();
				SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
				if (!deviceToken.equals(new String(storage.get("66636D5F707573685F746F6B656E", new byte[0])))) {
					storage.put("66636D5F707573685F746F6B656E", deviceToken.getBytes(kotlin.text.Charsets.UTF_8));
					TermiusStorage.getInstance().getPreferences().edit().putBoolean("is_need_resend_fcm_push_token", true).apply();
					if (TermiusStorage.getInstance().isLoggedIn()) {
						AdapterRegistry.getInstance().getSyncServiceHelper().activateDevice();
					}
				}
			}
		});

        // Binds when the service is not yet bound or when SessionManager reports a null storage
        // service. The call's result becomes serviceBound.
        if (!serviceBound || SessionManager.getInstance().isSessionStorageServiceNull()) {
            serviceBound = SessionManager.getInstance().bindService(this);
        }

        // The flag persists across restarts. A pending authorization failure reopens the password
        // dialog on every resume until a successful relogin removes it.
        if (preferences.getBoolean("unauthorized_request", false)) startAuthFlow();
		if (openFragmentOnResume) {
			getSupportFragmentManager().popBackStackImmediate();
			restoreLastFragment();
			openFragmentOnResume = false;
		}

		handleQuickConnectAction();

		// Brings the keyboard-interactive prompt to the front at most once per 5000 ms. The
		// timestamp updates on every detection, launched or not. For example, resumes at 0 s, 3 s
		// and 7 s with the prompt on top launch only at 0 s, because the gaps seen later are 3 s
		// and 4 s.
		if (isKeyboardInteractiveActive()) {
			Intent intent = new Intent(this, KeyboardInteractiveRequestActivity.class);
			intent.setAction("action_simply_bring_to_front");
			if (System.currentTimeMillis() - lastKeyboardInteractiveLaunchTime > 5000L) {
				startActivity(intent);
			}
			lastKeyboardInteractiveLaunchTime = System.currentTimeMillis();
		}

		TeamSubscriptionExpiredActivity.showIfNeeded(this);
    }

	@Override
	public void onServiceCallback(int code, final Bundle resultData) {
		// Every callback must carry bundle_action, or it is ignored. Codes 401 and 490 are handled
		// the same way for all actions; other codes are dispatched by action.
		String action = resultData.getString("bundle_action");
		if (action == null) return;

		switch (code) {
			// On 401, a failed migration asks for the password. After migration, the first 401
			// resets the authorization state once and then asks. Before migration, any action
			// other than login starts the migration.
			case 401:
				if (action.equals("action_api_migration")) {
					timber.log.Timber.d("Migration failed", new Object[0]);
					startAuthFlow();
				} else if (TermiusStorage.getInstance().isApiMigrated()) {
					if (!authRetryPending && !TermiusStorage.getInstance().isAuthorizationReset()) {
						TermiusStorage.getInstance().resetAuthorizationState();
						authRetryPending = true;
					}
					startAuthFlow();
				} else if (!action.equals("action_login")) {
					startMigration();
				}
				break;
			case 490:
				// Only a non-empty outdated message opens the update screen.
				if (!TextUtils.isEmpty(resultData.getString("bundle_outdated_message"))) {
					UpdateInfoActivity.start(this);
				}
				break;
			default:
				switch (action) {
					case "action_first_sync":
					case "action_full_sync":
					case "action_full_profile_bulk_sync":
					case "action_reload_all_data":
					case "action_get_bulk_with_last_synced": {
						// 200 and 201 broadcast key and connection refreshes and store the sync
						// time. 400 shows the merge issue dialog with the parsed bad-request
						// model. Other codes only end the sync.
						switch (code) {
							case 200:
							case 201:
								sendSshKeysRefresh();
								sendConnectionsRefresh();
								preferences.edit().putString("last_sync_datetime", SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
								break;
							case 400:
								timber.log.Timber.e("Bad Request (%s)", action);
								BulkBadRequest request = resultData.getParcelable("bad_request_error_model");
								bulkBadRequestHandler.show(this, request, syncServiceHelper);
								break;
						}
						// The in-progress flag is cleared for every code, and postValue allows
						// this from any thread. A repeat flag then starts another full sync.
						preferences.edit().putBoolean("sync_in_progress", false).apply();
						TermiusStorage.getInstance().getSyncInProgressState().postValue(false);
						if (resultData.getBoolean("is_repeat_require", false)) {
							syncServiceHelper.startFullSync();
						}
						break;
					}

					case "action_login": {
						if ((code == 200) || (code == 201)) {
							TermiusStorage.getInstance().updateAccountState();
							TermiusStorage.getInstance().setLoggedIn(true);
							// Reuses the request-112 branch of onActivityResult, which pops the
							// back stack, shows hosts and unchecks the bottom menu.
							onActivityResult(112, code, null);
							timber.log.Timber.d("User Logined Handler SshNavigationDrawerActivity", new Object[0]);
						}
						break;
					}
					case "action_cancel_request": {
						preferences.edit().putBoolean("sync_in_progress", false).apply();
						// setValue, unlike the postValue above, must be called on the main thread.
						TermiusStorage.getInstance().getSyncInProgressState().setValue(false);
						break;
					}
					case "action_api_migration": {
						if (code == 201) {
							// The migrated key arrives without a username, so the current key's
							// username is copied in before it is stored and made current. The
							// profile is then fetched, and its 200 reply starts a full sync.
							ApiKey apiKey = resultData.getParcelable("bundle_api_key");
							if (apiKey != null) {
								String login = TermiusStorage.getInstance().getApiKey().getUsername();
								apiKey.setUsername(login);

								SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();

								ApiKeyStorage.INSTANCE.saveApiKey(storage, apiKey);
								TermiusStorage.getInstance().setApiKey(apiKey);
								TermiusStorage.getInstance().updateAccountState();

								timber.log.Timber.d("API migrated successful", new Object[0]);
								AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
							} else {
								Crashlytics.logException(new IllegalArgumentException("Api could not migrated, key is null, but code success"));
							}
						}
						break;
					}
					case "action_logout": {
						SessionCleaner.signOut(this);
						dismissLogoutProgress();
						break;
					}
					case "action_relogin": {
						// Loading stops for success and failure alike.
						twoFactorController.setLoading(false);
						if ((code == 200) || (code == 201)) {
							EncryptionHelper helper = new EncryptionHelper();

							// On success the key gets the stored username and is saved. The
							// unauthorized flag and authorization state are cleared before
							// encryption keys are rebuilt from reloginPassword.
							ApiKey apiKey = resultData.getParcelable("bundle_api_key");

                            String login = TermiusStorage.getInstance().getApiKey().getUsername();
							apiKey.setUsername(login);

							SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();

                            ApiKeyStorage.INSTANCE.saveApiKey(storage, apiKey);

							preferences.edit().remove("unauthorized_request").apply();
							TermiusStorage.getInstance().resetAuthorizationState();
							TermiusStorage.getInstance().setLoggedIn(true);
							helper.reGenerateEncryption(apiKey, reloginPassword, new KeyStoredListener() {
								@Override
								public void onKeyStored() {

									// Sync resumes only when both the encryption key and the auth
									// key exist after storage. A regeneration failure reopens the
									// password dialog.
									if (TermiusStorage.getInstance().getEncryptionKey() != null && TermiusStorage.getInstance().getAuthKey() != null) {
										authRetryPending = false;
										AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
										TermiusStorage.getInstance().setTemporaryPassword(null);
									}
								}
							}, new EncryptionHelper.FailCallback() {
								@Override
								public void onFailed(String failMessage) {
									startAuthFlow();
								}
							});
							if (masterPasswordDialog != null) {
								masterPasswordDialog.hide();
							}
							// Cleared even when no dialog existed, so the next auth failure builds
							// a new one.
							masterPasswordDialog = null;
							twoFactorController.dismissDialog();
						} else {
							handleLoginError(code, resultData.getString("bundle_error_body"));
						}
						break;
					}
					case "action_get_user_profile": {
						if (code == 200) {
							TermiusStorage.getInstance().updateAccountState();
							AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
						}
						break;
					}
					case "action_change_email": {
						// Writes the current login state back unchanged. A null state is left
						// untouched.
						Boolean logged = (Boolean) TermiusStorage.getInstance().getLoginState().getValue();
						if ((logged != null) && logged) {
							TermiusStorage.getInstance().setLoggedIn(true);
						} else if (logged != null) {
							TermiusStorage.getInstance().setLoggedIn(false);
						}
						break;
					}
				}
				break;
		}
    }

	@Override
	public void onStart() {
		super.onStart();
		EventBusHolder.getEventBus().register(this);
		// Retries a quick-connect pop that failed earlier, but only if that screen is still on
		// top.
		if (pendingQuickConnectPop && getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof QuickConnectBaseFragment) {
			this.pendingQuickConnectPop = false;
			getSupportFragmentManager().popBackStack();
		}
		// When the splash screen did not run, remote config is initialized here instead. The
		// callback only logs.
		if (!TermiusApplication.splashScreenPresented) {
			timber.log.Timber.d("Splash Screen was not presented", new Object[0]);
			remoteConfigHelper.initialization(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					timber.log.Timber.d("Remote config initiated using fallback flow", new Object[0]);
					return null;
				}
			});
		}
	}

	@Override
    public void onStop() {
        super.onStop();
		// Dynamic shortcuts are refreshed every time the activity stops.
		ShortcutUtils.updateDynamicShortcuts(this);
        EventBusHolder.getEventBus().unregister(this);
    }

	@Subscribe
	public void onSubscriptionUpdated(SubscriptionNotRestoredEvent event) {
		Toast.makeText(this, R.string.error_restore_subscription, Toast.LENGTH_LONG).show();
	}

	/**
	 * Annotated for ON_RESUME. It recomputes the bottom menu from the stored login flag,
	 * independently of the LiveData observer set in initNavViews.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	public void updateBottomNavigationViewVisibility() {
		updateBottomMenu(Boolean.valueOf(TermiusStorage.getInstance().isLoggedIn()));
	}

	@Subscribe
	public void updateCurrentConnections(SessionFlag eventBusMessage) {
        // Refreshes the badges, reloads the host list at its root (null group) and reloads the
        // port-forwarding rules.
        updateNavCounters();
        listenerManager.groupListener.onResult(null);
        listenerManager.pfRuleListener.onRulesChanged();
	}

    @Subscribe
	public void updateDrawerIndicator(BooleanFlag drawerFlag) {
		// True unlocks the drawer and false keeps it closed. The first call sets the mode for all
		// edges; the next two set the start and end edges explicitly.
		if (drawerFlag.flag) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
		}
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(drawerLayout.getWindowToken(), 0);
	}

	private void initFloatingMenu() {
		FloatingActionMenu menu = (FloatingActionMenu) findViewById(R.id.floating_action_menu);
		menu.hideMenuButton(false);
		menu.setClosedOnTouchOutside(true);
		// When the menu opens, DrawerLockRunnable runs after 100 ms. When it closes, the drawer is
		// unlocked at once.
		menu.setOnMenuToggleListener((opened) -> {
			if (opened) {
				new Handler().postDelayed(new DrawerLockRunnable(this), 100L);
			} else {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		});
	}

	private void showWelcomeIfNeeded() {
		if (!preferences.getBoolean(WelcomeActivity.onboardingFlag, false) && !TermiusStorage.getInstance().isLoggedIn()) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivityForResult(intent, 4);
		}
	}

	/**
	 * A stale in-progress flag from an earlier run is kept only in pro mode; otherwise it is
	 * reset. The LiveData is seeded either way.
	 */
	private void restoreSyncState() {
		boolean syncInProgress = preferences.getBoolean("sync_in_progress", false);
		if (syncInProgress && !TermiusStorage.getInstance().isProModeActive()) {
			preferences.edit().putBoolean("sync_in_progress", false).apply();
			syncInProgress = false;
		}
		TermiusStorage.getInstance().getSyncInProgressState().setValue(syncInProgress);
	}

	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarTinter.tintToolbar(toolbar, ThemeUtils.resolveThemeAttribute(this, R.attr.toolbarElementColor));
		setSupportActionBar(toolbar);
	}

	/**
	 * Shows the current theme's name in the item's action view, which must be a TextView.
	 */
	private void styleNavItem(int id) {
		TextView view = (TextView) navView.getMenu().findItem(id).getActionView();
		ThemeUtils.setTextColorForTheme(this, view);
		view.setText(ThemeUtils.getThemeName(TermiusStorage.getInstance().getThemeId()));
	}

	private void popSnippetsIfShown() {
		if (selectedFragment != null && selectedFragment.equals(snippetsPanelFragment) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Creates the SFTP browser once, with an empty connection list. On every call it rebinds the
	 * terminal listener, registers the fragment under the SFTP item and shows that item.
	 * hostsController must already be set.
	 */
	private Fragment getSftpFragment() {
		if (sftpFragment == null) {
			sftpFragment = new SftpFragment();
			sftpFragment.setConnections(new ArrayList());
		}
		sftpFragment.setTerminalListener(hostsController);
		drawerFragments.put(R.id.sftp_nav_item, sftpFragment);
		navView.getMenu().findItem(R.id.sftp_nav_item).setVisible(true);
		return sftpFragment;
	}

    /**
     * Creates the snippets list once, with a handler that looks up each item by local id:
     * onHostSelected opens a port-knocking editor and onHostDeselected opens a snippet editor.
     * Every call then registers the fragment and shows its item.
     */
    private Fragment getSnippetsFragment() {
        if (snippetsFragment == null) {
            SyncHandler syncHandleController = new SyncHandler() {
                @Override
                public void onHostSelected(long localId) {
                    PortKnockingDBModel selectedItem = (PortKnockingDBModel)
                            portKnockingDBAdapter.getItemByLocalId(localId);
                    fragmentNavigator.showPortKnocking(selectedItem);
                }

                @Override
                public void onHostDeselected(long localId) {
                    SnippetDBModel selectedItem = (SnippetDBModel)
                            snippetDBAdapter.getItemByLocalId(localId);
                    fragmentNavigator.showSnippet(selectedItem);
                }
            };

            snippetsFragment = new SnippetsFragment();
            snippetsFragment.setListener(syncHandleController);
        }
        drawerFragments.put(R.id.snippets_nav_item, snippetsFragment);
        navView.getMenu().findItem(R.id.snippets_nav_item).setVisible(true);
        return snippetsFragment;
    }

	/**
	 * Adds eight fixed entries. SFTP and snippets are added back only through getSftpFragment and
	 * getSnippetsFragment.
	 */
	private void resetFragmentMap() {
		drawerFragments.clear();
		drawerFragments.put(R.id.hosts_nav_item, hostsFragment);
		drawerFragments.put(R.id.terminals_nav_item, terminalsFragment);
		drawerFragments.put(R.id.pf_rules_nav_item, pfRulesFragment);
		drawerFragments.put(R.id.keychains_nav_item, keychainsFragment);
		drawerFragments.put(R.id.histories_nav_item, historyFragment);
		drawerFragments.put(R.id.known_hosts_nav_item, knownHostsFragment);
		drawerFragments.put(R.id.settings_nav_item, settingsFragment);
		drawerFragments.put(R.id.feedback_nav_item, feedbackFragment);
	}

	/**
	 * Imports an SSH key from the file given by the view intent, or opens a host parsed from it.
	 */
	private void handleIncomingFile() {
		Uri fileUri = getIntent().getData();
		if (fileUri == null) {
			Toast.makeText(this, R.string.open_file_failed, Toast.LENGTH_LONG).show();
			return;
		}

		// Dispatches by URI scheme. File paths are imported directly, content URIs are copied into
		// the cache directory first, and unmatched schemes are parsed as a host to connect to.
		if (fileUri.getScheme().equals("termiuskeyconfirmation")) {
            fileUri.getQueryParameter("publicKey");
        } else if (fileUri.getScheme().equals("file")) {
            String filename = fileUri.getPath();
            importSshKeyFile(filename);
        } else if (fileUri.getScheme().equals("content")) {
            String fileName;
            try {
                // The display name is needed to name the cache copy. A missing column or a null
                // name ends the import silently, and any query failure is logged.
                Cursor cursor = getContentResolver().query(fileUri, null, null, null, null);
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex < 0) {
                    cursor.close();
                    return;
                }
                fileName = cursor.getString(nameIndex);
                cursor.close();
                if (fileName == null) {
                    return;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                return;
            }
            InputStream input = null;
            try {
                input = getContentResolver().openInputStream(fileUri);
                // Only the last path segment of the provided name is used, so the copy stays in the cache dir
                File file = new File(getCacheDir(), new File(fileName).getName());
                OutputStream output = new FileOutputStream(file);
                // Copies in 1024-byte chunks until read returns -1. A read or write error is
                // printed, the output is still closed, and the import is attempted on whatever was
                // written.
                final int BUFFER_SIZE = 1024;
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                    output.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                importSshKeyFile(file.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Host host = HostIntentParser.hostFromIntent(getIntent());
            if (host != null) {
                TerminalConnectionManager.startTerminalSession(this, host);
            }
		}
	}

    /**
     * Checks whether the keyboard-interactive request activity is on top of one of the running tasks.
     */
    private boolean isKeyboardInteractiveActive() {
        // Scans at most ten running tasks and matches each top activity's short class name by
        // substring.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            ComponentName topActivity = task.topActivity;
            String currentActivityName = topActivity.getShortClassName();
            if (currentActivityName.contains(KeyboardInteractiveRequestActivity.class.getSimpleName())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Removes the optional entries from the map only when they are present, and hides both menu
	 * items in every case.
	 */
	private void hideOptionalNavItems() {
		if (sftpFragment != null && drawerFragments.get(R.id.sftp_nav_item) != null) {
			drawerFragments.delete(R.id.sftp_nav_item);
		}
		navView.getMenu().findItem(R.id.sftp_nav_item).setVisible(false);

		if (snippetsFragment != null && drawerFragments.get(R.id.snippets_nav_item) != null) {
			drawerFragments.delete(R.id.snippets_nav_item);
		}
		navView.getMenu().findItem(R.id.snippets_nav_item).setVisible(false);
	}

    @Override
    public void publishBillingManager() {
        // Exposes the billing manager through the shared view model. onActivityResult reads it
        // back for billing results.
        navigationViewModel.getSelection().setValue(billingManager);
    }

    @Override
    public void openQuickConnect() {
        if (fragmentNavigator != null) {
            fragmentNavigator.showQuickConnect(null);
        }
    }

    @Override
    public void quickConnect() {
        openQuickConnect();
    }

    /** Forgets the password kept in memory for a relogin. */
    private void clearSecureValues() {
        reloginPassword = "";
    }

    @Override
	public String getCurrentHostName() {
		Intent intent = new Intent(this, UserProfileActivity.class);
		startActivity(intent);
		return getString(R.string.user_info_title);
	}

	/**
	 * Pairs with showLogoutProgress. A null helper makes both calls no-ops.
	 */
	public void dismissLogoutProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	protected void sendConnectionsRefresh() {
		final Intent intent = new Intent("com.valmenex.gloria.SA_REFRESH_CONNECTIONS");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void sendSshKeysRefresh() {
		final Intent intent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

    public void showHelpFragment() {
        fragmentNavigator.showHelpFragment();
    }

	public void showLogoutProgress() {
		if (progressDialog != null) {
			progressDialog.show(this);
		}
	}

	@Override
	public void refreshSubscriptionState() {
		// Sets the shared subscription-state flag to true, which notifies its observers.
		ViewModelProviders.of(this).get(SubscriptionStateViewModel.class).getLiveData().setValue(Boolean.valueOf(true));
	}

	@Override
	public View findView(int resource) {
		return findViewById(resource);
	}

	private void updateBottomMenu(Boolean isLoggedState) {
		Menu menu = bottomNavView.getMenu();
		// Converts 25 dp to pixels with rounding. At density 2.0, 2.0 × 25 + 0.5 = 50.5, which the
		// cast truncates to 50.
		int px = (int) (getResources().getDisplayMetrics().density * 25.0F + 0.5F);
		if (isLoggedState) {
			bottomNavView.setPadding(0, 0, 0, 0);
		} else {
			bottomNavView.setPadding(0, 0, 0, px);
		}

		// The create-account item is shown only to logged-out users, together with the extra
		// bottom padding above.
		MenuItem item = menu.findItem(R.id.create_account_item);
		if (item != null) item.setVisible(!isLoggedState);
		MenuItem teamItem = menu.findItem(R.id.create_team_item);
		// The team item is hidden unless the menu CTA variant is a MenuBottomCtaVariant.
		if (teamItem != null) {
			teamItem.setVisible(false);
			if (ExperimentHelper.companion.getMenuCtaVariant() instanceof MenuBottomCtaVariant) {
				teamItem.setVisible(true);
			}
		}
	}

	@Override
	public String getHostName(int index) {
		// Takes the entry at position index in key order, selects that fragment as a side effect,
		// and returns the string whose resource id is its getCount value. It returns null when
		// index is past the end, and an empty string for a null entry.
		if (fragmentNavigator == null || drawerFragments.size() <= index) return null;
		int key = drawerFragments.keyAt(index);
		CountProvider fragment = drawerFragments.get(key);
		if (fragment == null) return "";
		fragmentNavigator.selectFragment((Fragment) fragment);
		return getString(fragment.getCount());
	}

	@Override
	public String getStringResource(int resourceId) {
		return getString(resourceId);
	}

	private void applyMenuTypeface(MenuItem menuItem) {
		// The font is loaded from assets on every call, once per item in initNavViews.
		Typeface customFont = Typeface.createFromAsset(this.getAssets(), "fonts/circular_std_bold.ttf");
		SpannableString spannable = new SpannableString(menuItem.getTitle());
		spannable.setSpan(new CustomTypefaceSpan("", customFont), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		menuItem.setTitle(spannable);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Settings goes on to the shared handling after the switch. The account and team items act
		// at once and return without touching the selection or the drawer.
		switch (menuItem.getItemId()) {
			case R.id.settings_nav_item:
				break;
			case R.id.create_account_item:
				TermiusPremiumFeaturesListActivity.startWithFeature(this, Integer.valueOf(110));
				return true;
			case R.id.create_team_item:
				FirebaseAnalytics.getInstance(TermiusApplication.getTermiusAppContext())
						.logEvent("LearnMoreAboutTeamButtonPressed", null);
				String ctaName = ExperimentHelper.companion.getPremiumTeamExperiment();
				if (ctaName != null && !TextUtils.isEmpty(ctaName)) {
					AvoAnalytics.PremiumToTeamAppExperiment source;
					// Unknown CTA names are tracked with a null source.
					switch (ctaName) {
						case "MenuTopCTA":
							source = AvoAnalytics.PremiumToTeamAppExperiment.MENU_TOP_CT_A;
							break;
						case "MenuBottomCTA":
							source = AvoAnalytics.PremiumToTeamAppExperiment.MENU_BOTTOM_CT_A;
							break;
						case "MenuBannerCTA":
							source = AvoAnalytics.PremiumToTeamAppExperiment.MENU_BANNER_CT_A;
							break;
						default:
							source = null;
							break;
					}
					AvoAnalytics.trackLearnMoreAboutTeamButtonPressed(source);
				}
				String link = getString(R.string.termius_for_teams_landing_link);
				Uri uri = Uri.parse(link);
				Intent linkIntent = new Intent(Intent.ACTION_VIEW, uri);
				// Checks that some app can handle the link before starting it; otherwise the link
				// is shown in a dialog.
				if (linkIntent.resolveActivity(getPackageManager()) != null) {
					this.startActivity(linkIntent);
				} else {
					new AlertDialog.Builder(this)
							.setTitle(R.string.message_could_not_open_browser)
							.setMessage(link)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				}
				return true;
			case R.id.themes_nav_item:
				// Cycles through three theme ids: id 2 becomes 3, which wraps to 0. The activity
				// is recreated to apply the new theme.
				int currentTheme = TermiusStorage.getInstance().getThemeId();
				int nextTheme = ++currentTheme;

				if (nextTheme > 2) {
					nextTheme = 0;
				}

				TermiusStorage.getInstance().setThemeIndex(nextTheme);
				TermiusStorage.setThemeChanged(true);
				recreate();
			default:
				// An item from one menu clears the checks in the other, so only one item across
				// both menus stays checked.
				if (navView.getMenu().findItem(menuItem.getItemId()) != null) {
					uncheckMenuItems(bottomNavView.getMenu());
				}
				if (bottomNavView.getMenu().findItem(menuItem.getItemId()) != null) {
					uncheckMenuItems(navView.getMenu());
				}
				String title = menuItem.getTitle().toString();
				// An item whose displayed title is exactly "Settings" is not marked checked.
				if (!title.equals("Settings")) {
					menuItem.setChecked(true);
				}
		}
		// Items without a map entry leave selectedFragment unchanged. Closing the drawer then
		// applies whatever is selected.
		CountProvider fragment = drawerFragments.get(menuItem.getItemId());

		if (fragment instanceof Fragment) {
			selectedFragment = (Fragment) fragment;
		}

		drawerLayout.closeDrawer(Gravity.START);
		return true;
	}

	/**
	 * Only CountProvider fragments update the title, and only after toolbarUpdater is created late
	 * in onCreate.
	 */
	private void notifyToolbarUpdater(Fragment fragment) {
		if (fragment instanceof CountProvider) {
			CountProvider fragmentProvider = (CountProvider) fragment;
			if (toolbarUpdater != null) {
				toolbarUpdater.updateTitle(fragmentProvider);
			}
		}
	}

	/**
	 * Parses the key file, then opens the key editor in import mode with the parsed model. Request
	 * 1105 returns to the keychain list on success. Any failure is logged and a toast is shown.
	 */
	private void importSshKeyFile(String filename) {
		if (TextUtils.isEmpty(filename)) {
			return;
		}

        SshKeyFileImporter importer = new SshKeyFileImporter();
		try {
			SshKeyDBModel model = importer.importKey(filename);
			Intent changeKeyName = new Intent(this, SshKeyManagerChangeActivity.class);
			changeKeyName.setAction("import");
			Bundle arguments = new Bundle();
			arguments.putParcelable("ssh_key_extra", model);
			changeKeyName.putExtras(arguments);
			startActivityForResult(changeKeyName, 1105);
		} catch (Throwable e) {
			Crashlytics.logException(e);
			Toast.makeText(this, getString(R.string.import_failed), Toast.LENGTH_LONG).show();
		}
    }

	public void openHostFragment(Host host) {
		fragmentNavigator.showConnection(host, true);
	}

	private boolean dispatchKeyToNavigator(KeyEvent event) {
		return keyEventHandler.handleKeyEvent(this, event);
	}

	/**
	 * Recurses into submenus so nested items are cleared too. Items that own a submenu are not
	 * unchecked themselves.
	 */
	private void uncheckMenuItems(Menu menu) {
		final int size = menu.size();
		for (int i = 0; i < size; i++) {
			final MenuItem item = menu.getItem(i);
			if (item.hasSubMenu()) {
				uncheckMenuItems(item.getSubMenu());
			} else {
				item.setChecked(false);
			}
		}
	}

	private void setNavCount(int id, int count) {
		TextView view = (TextView) navView.getMenu().findItem(id).getActionView();
		ThemeUtils.setTextColorForTheme(this, view);
		// Zero or negative counts clear the badge text instead of showing a number.
		view.setText((count > 0) ? String.valueOf(count) : null);
	}

    @Override
	public boolean canOpenSidePanel() {
		// Toggles the drawer. It returns true when it closed an open drawer and false when it
		// opened one.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
			return true;
		} else {
			drawerLayout.openDrawer(Gravity.START);
			return false;
		}
	}

	private void setLastOpenedFragment(FragmentSection lastOpenedFragment) {
		currentSection = lastOpenedFragment;
		// Stores the enum name, which getLastFragment parses back with valueOf.
		preferences.edit().putString("LastOpenedFragment", currentSection.toString()).apply();
	}

	private boolean isViewIntent(Intent intent) {
		return Intent.ACTION_VIEW.equals(intent.getAction());
	}

	/**
	 * data must carry the name and password extras. The trial login result returns through request
	 * code 4.
	 */
	public void startTrialLogin(Intent data, boolean isTrial) {
		Intent intent = new Intent(this, TrialLoginActivity.class);
		intent.putExtra(TrialLoginActivity.EXTRA_NAME, data.getStringExtra(TrialLoginActivity.EXTRA_NAME));
		intent.putExtra(TrialLoginActivity.EXTRA_PASSWORD, data.getStringExtra(TrialLoginActivity.EXTRA_PASSWORD));
		intent.putExtra(TrialLoginActivity.EXTRA_IS_TRIAL, isTrial);
		startActivityForResult(intent, 4);
	}

	public void openIdentity(long identityLocalId, Identity model) {
		fragmentNavigator.showIdentity(identityLocalId, model);
	}

	private void openPfRule(RuleDBModel ruleDBModel) {
		fragmentNavigator.showPfRule(ruleDBModel);
	}

	public void openConnection(Connection connection) {
		// Starts the session first, then switches to the terminals list.
		TerminalConnectionManager.startTerminalSession(this, connection);
		fragmentNavigator.selectFragment(terminalsFragment);
	}

	private static MasterPasswordDialog createAuthSession(Context context) {
		return new MasterPasswordDialog(context);
	}

	public static class HotkeysToastEvent {
		private String message;

		public HotkeysToastEvent(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	private void startRelogin(String username, String token) {
		// The token becomes reloginPassword for key regeneration. The auth model pairs the stored
		// key's username with the first argument. A 487 response can add a two-factor token to
		// this same model and resend it.
		reloginPassword = token;
		userAuthModel = new UserAuthModel(TermiusStorage.getInstance().getApiKey().getUsername(), username);
		AdapterRegistry.getInstance().getSyncServiceHelper().startExperimentalReLogin(userAuthModel);
	}

	// Instance state is not saved for this activity.
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle outstate) {}

	@Override
	protected boolean handleKeyEvent(KeyEvent event) {
		// Only terminal hotkeys reach the handler. Any other event returns false without being
		// dispatched.
		return HotkeyMatcher.isTerminalHotkey(event) && dispatchKeyToNavigator(event);
	}

	/**
	 * Returns the map key, which is a menu item id and not a position. Fragments not in the map
	 * give 0.
	 */
	private int indexOfFragment(Fragment fragment) {
		int index = 0;
		for (int i = 0; i < drawerFragments.size(); i++) {
			int key = drawerFragments.keyAt(i);
			if (fragment.equals(drawerFragments.get(key))) {
				index = key;
				break;
			}
		}
		return index;
	}

	/**
	 * The constant names are what LastOpenedFragment stores. IntentActionHandler writes
	 * "Terminals", "PFRules" and "Sftp" directly, so renaming a constant makes those values fall
	 * back to Hosts.
	 */
	private enum FragmentSection {
		Terminals,
		Hosts,
		PFRules,
		Sftp,
		History,
		Identities,
		KnownHosts
	}

	private void handleLoginError(int code, String json) {
		// Parses the error body with Gson. A 487 code either asks for a two-factor token and
		// resends the relogin with it, or shows the two-factor error. A blocked account gets a
		// temporary-lock dialog, and any other error replaces the password dialog with a fresh
		// one. A malformed body is only logged.
		try {
			com.google.gson.Gson gson = new com.google.gson.Gson();
			UserLoginErrorModel model = gson.fromJson(json, UserLoginErrorModel.class);
			if (model == null) {
				masterPasswordDialog.dismissProgress();
				return;
			}
			if (code == 487) {
				if (model.isAuthiCodeRequired()) {
					twoFactorController.requestToken((token) -> {
						twoFactorController.setLoading(true);
						userAuthModel.setAuthyToken(token);
						syncServiceHelper.startExperimentalReLogin(userAuthModel);
					});
					masterPasswordDialog.dismissProgress();
				} else if (model.isAuthyCode()) {
					twoFactorController.showError(model.getAuthyError());
				}
			} else if (model.isAuthBlocked()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialogs dialogs = new AlertDialogs(builder);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
						dialogInterface.dismiss();
					}
				};
				dialogs.temporarilyLocked()
						.setPositiveButton(
								R.string.ok,
								listener)
						.show();
			} else {
				masterPasswordDialog.hide();
				masterPasswordDialog = createAuthSession(this);
				masterPasswordDialog.showDialog();
			}
		} catch (com.google.gson.JsonSyntaxException e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Builds each callback once and shares it among the controllers, fragments and receivers, so
	 * one change notification refreshes every dependent list.
	 */
	class ListenerManager {

		private HostActionListener connectionListener;
		private HostActionHandler.ResultCallback groupListener;
		private HistoryActions.Listener popupListener;
		private PFRulesController.Listener pfRuleListener;
		private DualActionListener syncListener;
		private KnownHostsController.Callback2 knownHostListener;

		/**
		 * The order of these calls does not matter for groupListener, which reads
		 * knownHostListener only when it is invoked, after all fields are set.
		 */
		private ListenerManager() {
			initConnectionListener();
			initGroupListener();
			initPfRuleListener();
			initKnownHostListener();
			initPopupListener();
			initSyncListener();
		}

		private void initKnownHostListener() {
			knownHostListener = new KnownHostsController.Callback2() {
				@Override
				public void onDataChanged() {
					knownHostsFragment.reloadData();
				}

				@Override
				public void onHostOpened(KnownHost host) {
					selectedKnownHost = KnownHostInfoFragment.newInstance(host);
					fragmentNavigator.showKnownHostDetails();
				}

				@Override
				public void onConnectionOpened(Connection connection) {
					knownHostsFragment.reloadData();
					fragmentNavigator.showConnection(connection, true);
				}
			};
		}

		private void initGroupListener() {
			// After a group change, reloads the host list at the given group and then the
			// known-hosts list.
			groupListener = groupId -> {
				hostsFragment.reload(groupId);
				knownHostListener.onDataChanged();
			};
		}

		private void initPfRuleListener() {
			pfRuleListener = new PFRulesController.Listener() {
				@Override
				public void onRulesChanged() {
					updateNavCounters();
					pfRulesFragment.reloadRules();
				}

				@Override
				public void showMessage(String message) {
					Toast.makeText(SshNavigationDrawerActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			};
		}

		private void initSyncListener() {
			syncListener = new DualActionListener() {
				@Override
				public void onFirstAction() {
					SessionManager.getInstance().disconnectAllRemoteSessions();
				}

				@Override
				public void onSecondAction() {
					// Sync starts only for a logged-in user while the activity is resumed. The
					// network is marked ready either way.
					if (TermiusStorage.getInstance().isLoggedIn() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
						AdapterRegistry.getInstance().getSyncServiceHelper().startProfileAndBulkSync();
					}
					TermiusStorage.getInstance().setNetworkReady(true);
				}
			};
		}

		private void initConnectionListener() {
			connectionListener = new HostActionListener() {
				@Override
				public void onConnectionAction(Connection connection) {
					fragmentNavigator.openConnectionFragment(connection);
				}

				@Override
				public void onConnectionRemoved(Connection model) {
					fragmentNavigator.showConnection(model, true);
				}

				@Override
				public void onUsedHostAction(UsedHost usedHost) {
					// The receiver posts on a Handler of the creating thread. Any result code
					// opens the used host's editor without a back-stack entry.
					ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							fragmentNavigator.showConnection(usedHost, false);
						}
					};
					fragmentNavigator.openUsedHost(usedHost, resultReceiver);
				}
			};
		}

		private void initPopupListener() {
			popupListener = new NavigationListener(this);
		}
	}

	private class BackStackListener implements FragmentManager.OnBackStackChangedListener {

		/**
		 * Animates the toggle's slide offset over 500 ms: from 0 to 1 when entries exist, and from
		 * 1 to 0 when the stack empties.
		 */
		private void animateDrawerIndicator() {
			ValueAnimator drawerIndicatorAnimator;
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				drawerIndicatorAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
			} else {
				drawerIndicatorAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			}
			drawerIndicatorAnimator.addUpdateListener((valueAnimator) -> {
				final float slideOffset = (Float) valueAnimator.getAnimatedValue();
				drawerToggle.onDrawerSlide(drawerLayout, slideOffset);
			});
			drawerIndicatorAnimator.setInterpolator(new DecelerateInterpolator());
			drawerIndicatorAnimator.setDuration(500L);
			drawerIndicatorAnimator.start();

		}

		/**
		 * Locks the drawer closed whenever the back stack is not empty.
		 */
		private void updateDrawerLock() {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
			} else {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
			}
		}

		@Override
		public void onBackStackChanged() {
			updateDrawerLock();
			animateDrawerIndicator();
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (fragment != null) {
				// The keyboard stays up for screens whose class name contains CreateHostFragment
				// or EditHostFragment.
				if (!(fragment.getClass().toString().contains("CreateHostFragment") || fragment.getClass().toString().contains("EditHostFragment"))) {
					hideKeyboard();
				}
			}
			// Back-stack changes set both the shown fragment and the pending selection, which
			// keeps onDrawerClosed from reapplying an old choice.
			currentFragment = fragment;
			selectedFragment = currentFragment;
			notifyToolbarUpdater(fragment);
		}
	}

	private class FragmentNavigator {

		private void addBackStackListener() {
			getSupportFragmentManager().addOnBackStackChangedListener(new BackStackListener());
		}

		/**
		 * Reads and re-saves the stored section. Missing or unknown names resolve to Hosts. For
		 * Sftp this also makes the SFTP item visible.
		 */
		public Fragment getLastFragment() {
			try {
				currentSection = FragmentSection.valueOf(preferences.getString("LastOpenedFragment", FragmentSection.Hosts.name()));
			} catch (IllegalArgumentException e) {
				currentSection = FragmentSection.Hosts;
			}

			setLastOpenedFragment(currentSection);
			Fragment fragment;
                    switch (currentSection) {
                        case Hosts:
                            fragment = hostsFragment;
                            break;
                        case Terminals:
                            fragment = terminalsFragment;
                            break;
                        case PFRules:
                            fragment = pfRulesFragment;
                            break;
                        case History:
                            fragment = historyFragment;
                            break;
                        case Sftp:
                            fragment = getSftpFragment();
                            break;
                        case Identities:
                            fragment = keychainsFragment;
                            break;
                        case KnownHosts:
                            fragment = knownHostsFragment;
                            break;
                        default:
                            fragment = hostsFragment;
                            break;
                    }

            return fragment;
		}

		/**
		 * Pops one back-stack entry, then finds the section by comparing getCount values with the
		 * known fragments, checks its menu item and saves it. The fragment must implement
		 * CountProvider. Hosts and rules also reload their data. Settings is pushed onto the back
		 * stack; the others replace the frame directly.
		 */
		private void selectFragment(Fragment fragment) {
			getSupportFragmentManager().popBackStack();
			int fragmentNavId = ((CountProvider) fragment).getCount();

			// Matching is by getCount, so two fragments that return the same value resolve to
			// whichever branch comes first.
			if (fragmentNavId == terminalsFragment.getCount()) {
                navView.setCheckedItem(R.id.terminals_nav_item);
                currentSection = FragmentSection.Terminals;
                setLastOpenedFragment(currentSection);
            } else if (fragmentNavId == hostsFragment.getCount()) {
                navView.setCheckedItem(R.id.hosts_nav_item);
                currentSection = FragmentSection.Hosts;
                setLastOpenedFragment(currentSection);
                listenerManager.groupListener.onResult(null);
            } else if (fragmentNavId == pfRulesFragment.getCount()) {
                navView.setCheckedItem(R.id.pf_rules_nav_item);
                currentSection = FragmentSection.PFRules;
                setLastOpenedFragment(currentSection);
                listenerManager.pfRuleListener.onRulesChanged();
            } else if (fragmentNavId == historyFragment.getCount()) {
                navView.setCheckedItem(R.id.histories_nav_item);
                currentSection = FragmentSection.History;
                setLastOpenedFragment(currentSection);
            } else if (sftpFragment != null && fragmentNavId == sftpFragment.getCount()) {
                navView.setCheckedItem(R.id.sftp_nav_item);
                getSftpFragment();
                currentSection = FragmentSection.Sftp;
                setLastOpenedFragment(currentSection);
            } else if (keychainsFragment != null && fragmentNavId == keychainsFragment.getCount()) {
                navView.setCheckedItem(R.id.keychains_nav_item);
				currentSection = FragmentSection.Identities;
				setLastOpenedFragment(currentSection);
			} else if (knownHostsFragment != null && fragmentNavId == knownHostsFragment.getCount()) {
				navView.setCheckedItem(R.id.known_hosts_nav_item);
				currentSection = FragmentSection.KnownHosts;
				setLastOpenedFragment(currentSection);
            }

            if (fragment instanceof SettingsContainerFragment) {
                commitFragment(fragment, indexOfFragment(fragment), true);
            } else {
                commitFragment(fragment, indexOfFragment(fragment), false);
            }
		}

		private void openConnectionFragment(Connection connection) {
			// Local and remote hosts open different screens, and other host types do nothing. Both
			// pushes go onto the back stack.
			switch (connection.getHostType()) {
				case local: {
					Fragment fragment = LocalChangeAndConnectFragment.findGroupFor(connection);
					commitFragment(fragment, indexOfFragment(fragment), true);
					break;
				}
				case remote: {
					Fragment fragment = HostDuplicateFragment.findGroupForConnection(connection);
					commitFragment(fragment, indexOfFragment(fragment), true);
					break;
				}
				default:
					break;
			}
		}

		private void openUsedHost(UsedHost usedHost, ResultReceiver resultReceiver) {
			Fragment fragment = HistoryDetailsFragment.Factory.newInstance(usedHost, resultReceiver);
			commitFragment(fragment, indexOfFragment(fragment), true);
		}

		private void showConnection(Connection connection, boolean addToBackStack) {
            switch (connection.getHostType()) {
                case local: {
                    Fragment fragment = LocalEditFragment.findGroupFor(connection);
                    commitFragment(fragment, indexOfFragment(fragment), addToBackStack);
                    break;
                }
                case remote: {
                    Fragment fragment = HostEditFragment.findGroupForConnection(connection);
                    commitFragment(fragment, indexOfFragment(fragment), addToBackStack);
                    break;
                }
                default:
                    break;
            }
		}

		private void showIdentity(long identityLocalId, Identity model) {
			IdentityEditFragment identityEditFragment = new IdentityEditFragment();
			if (model != null) {
				identityEditFragment.setEditedIdentity(identityLocalId, model);
			}
			commitFragment(identityEditFragment, indexOfFragment(identityEditFragment), true);
		}

		private void showGroup(GroupDBModel group) {
			GroupEditFragment fragment = GroupEditFragment.newInstance(Long.valueOf(group.getIdInDatabase()));
			commitFragment(fragment, indexOfFragment(fragment), true);
		}

		private void showPfRule(RuleDBModel model) {
			Fragment fragment = RuleEditFragment.newInstance(model);
			commitFragment(fragment, indexOfFragment(fragment), true);
		}

		private void showSnippet(SnippetDBModel model) {
			Fragment fragment = SnippetEditFragment.newInstance(model);
			commitFragment(fragment, indexOfFragment(fragment), true);
		}

		private void showPortKnocking(PortKnockingDBModel model) {
			Fragment fragment = PortKnockingEditFragment.newInstance(model);
			commitFragment(fragment, indexOfFragment(fragment), true);
		}

		/**
		 * Shows the instance prepared by the known-host listener's onHostOpened, which must have
		 * run first.
		 */
		private void showKnownHostDetails() {
			commitFragment(selectedKnownHost, indexOfFragment(selectedKnownHost), true);
		}

		private void showQuickConnect(View sender) {
			Fragment quickConnect = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// Does nothing if quick connect is already in the frame. When sender is given, it
			// becomes a shared element named quick_connect_open for the transition.
			if (quickConnect instanceof QuickConnectBaseFragment) return;

			QuickConnectBaseFragment fragment = new QuickConnectBaseFragment();
			fragment.setListener(new QuickConnectBaseFragment.ConnectionListener() {
				@Override
				public void onConnectionOpened(Connection model) {
					if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof QuickConnectBaseFragment) {
						try {
							// Popping can throw IllegalStateException once state is saved. The pop
							// is then deferred to onStart through pendingQuickConnectPop.
							getSupportFragmentManager().popBackStack();
						} catch (IllegalStateException e) {
							pendingQuickConnectPop = true;
						}
					}
				}

				@Override
				public void onConnectionEvent(int errorCode, Connection model) {
					
				}
			});
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (sender != null) {
				transaction.addSharedElement(sender, "quick_connect_open");
			}
			transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
			transaction.replace(R.id.content_frame, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}

		private void showHelpFragment() {
			LicensesFragment licensesFragment = new LicensesFragment();
			commitFragment(licensesFragment, indexOfFragment(licensesFragment), true);
		}

		private void commitFragment(Fragment newFragment, int menuItemId, boolean addToBackStack) {

			// currentFragment and selectedFragment point at newFragment even if the early return
			// below is taken. The old fragment's manager is preferred, and a null manager is
			// logged.
			Fragment oldFragment = currentFragment;
			currentFragment = newFragment;
			selectedFragment = currentFragment;

			FragmentManager fragmentManager = getSupportFragmentManager();
			if (oldFragment != null) {
				fragmentManager = oldFragment.getFragmentManager();
			}

			if (fragmentManager == null) {
				Crashlytics.logException(new IllegalStateException("Fragment manager is null!"));
				return;
			}

			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// menuItemId comes from indexOfFragment, so 0 matches an item only if one has that id.
			MenuItem item = navView.getMenu().findItem(menuItemId);
			if (item != null) {
				item.setChecked(true);
			}

			// Fade animations apply unless the fragment being left has a class name containing
			// SettingsBackgroundWrapper.
			if (oldFragment == null) {
				transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
			} else if (!oldFragment.getClass().toString().contains("SettingsBackgroundWrapper")) {
				transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
			}
			// Both branches replace the content frame; only the back-stack entry differs.
			if (addToBackStack) {
				transaction.replace(R.id.content_frame, newFragment);
				transaction.addToBackStack(null);
			} else {
				transaction.replace(R.id.content_frame, newFragment);
			}
			transaction.commit();
		}
	}

	private class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.valmenex.gloria.SA_REFRESH_CONNECTIONS".equals(action)) {
                // A connection refresh also posts SessionFlag, whose subscriber updates the badges
                // and repeats these list reloads.
                EventBusHolder.getEventBus().post(new SessionFlag());
				listenerManager.groupListener.onResult(null);
				listenerManager.pfRuleListener.onRulesChanged();
			}
			if ("com.valmenex.gloria.SA_REFRESH_SSH_KEYS".equals(action)) {
				EventBusHolder.getEventBus().post(new KeychainFragment.IdentityUpdateEvent());
			}
		}
	}

    /**
     * Wraps one intent for SessionManager's queue, and handleIntent maps its action to navigation.
     * Most branches only save a section under LastOpenedFragment and set openFragmentOnResume,
     * leaving onResume to open it.
     */
    public class IntentActionHandler {
        private Intent intent;

        IntentActionHandler(Intent intent) {
            this.intent = intent;
        }

        public void handleIntent() {
            if (intent == null) {
                return;
            }
            if ("VIEW_CONNECTIONS".equals(intent.getAction())) {
                preferences.edit().putString("LastOpenedFragment", "Terminals").apply();
                openFragmentOnResume = true;
                List<ActiveConnection> activeTerminalConnection = SessionManager.getInstance().getActiveTerminalConnection();
                // With exactly one terminal session and at least one active connection, that
                // terminal opens directly and this activity finishes.
                if (SessionManager.getInstance().getTerminalSessionIds().size() == 1 && activeTerminalConnection.size() > 0) {
                    ActiveConnection connection = activeTerminalConnection.get(0);
                    TerminalConnectionManager.openActiveTerminalSession(SshNavigationDrawerActivity.this, (int) connection.getId());
                    finish();
                }
            } else if ("VIEW_CHOSEN_CONNECTIONS".equals(intent.getAction())) {
                preferences.edit().putString("LastOpenedFragment", "Terminals").apply();
                openFragmentOnResume = true;
            } else if ("VIEW_PORT_FORWARDING".equals(intent.getAction())) {
				preferences.edit().putString("LastOpenedFragment", "PFRules").apply();
                openFragmentOnResume = true;
				// Replacing the activity intent keeps later getIntent checks from seeing this
				// action again.
				setIntent(new Intent());
			} else if ("VIEW_SFTP".equals(intent.getAction())) {
				preferences.edit().putString("LastOpenedFragment", "Sftp").apply();
				openFragmentOnResume = true;
				setIntent(new Intent());
			} else if ("action_connect_to_host".equals(intent.getAction())) {
                setIntent(new Intent());
                preferences.edit().putString("LastOpenedFragment", "Terminals").apply();
                openFragmentOnResume = true;
                // A missing extra reads as 0, and an id with no stored host skips the connection.
                long dbHostId = intent.getLongExtra("host_item", 0L);
                Host connection = hostsDBAdapter.getApplicationModel(dbHostId);
                if (connection != null) {
                    TerminalConnectionManager.startTerminalSession(SshNavigationDrawerActivity.this, connection);
                }
            } else if ("action_connect_to_current".equals(intent.getAction())) {
                preferences.edit().putString("LastOpenedFragment", "Terminals").apply();
                openFragmentOnResume = true;
                long dbConnectionId = intent.getLongExtra("active_connection_item", 0L);
                TerminalConnectionManager.openActiveTerminalSession(SshNavigationDrawerActivity.this, (int) dbConnectionId);
            } else if ("action_open_pro".equals(intent.getAction())) {
                preferences.edit().putString("LastOpenedFragment", "Terminals").apply();
                TermiusPremiumFeaturesListActivity.startWithFeature(SshNavigationDrawerActivity.this, Integer.valueOf(115));
            } else if ("VIEW_LOGIN_FRAGMENT".equals(intent.getAction())) {
                selectedFragment = settingsFragment;
                if (fragmentNavigator != null) {
                    fragmentNavigator.selectFragment(selectedFragment);
                }
            } else if ("VIEW_OUTDATE_ALERT".equals(intent.getAction())) {
                new OutdatedAppDialog(SshNavigationDrawerActivity.this).show();
            } else if ("android.intent.action.QUICK_CONNECT".equals(intent.getAction())) {
                QuickConnectBaseFragment fragment = new QuickConnectBaseFragment();
                // In this branch, opening a connection finishes this activity.
                fragment.setListener(new QuickConnectBaseFragment.ConnectionListener() {
                    @Override
                    public void onConnectionOpened(Connection model) {
                        finish();
                    }

                    @Override
                    public void onConnectionEvent(int errorCode, Connection model) {

                    }
                });
                fragmentNavigator.commitFragment(fragment, indexOfFragment(fragment), false);
            } else if ("android.intent.action.CONNECT_HOST".equals(intent.getAction())) {
				// -1 marks a missing shortcut id.
				long id = intent.getLongExtra("shortcut_connection_id", -1L);
				if (id == -1L)  {
					return;
				}
				Host host = hostsDBAdapter.getApplicationModel(id);
				if (host == null) {
					return;
				}
				openConnection(host);
				setIntent(new Intent());
			} else if ("android.intent.action.FORCE_LOGOUT".equals(intent.getAction())) {
				// Signs out without prompts, shows settings, then starts login with request code 4
				// and CLEAR_TOP.
				SessionCleaner.signOutSilently(SshNavigationDrawerActivity.this);
				if (fragmentNavigator != null) {
					fragmentNavigator.selectFragment(settingsFragment);
				}
				Intent loginIntent = new Intent(SshNavigationDrawerActivity.this, LoginActivity.class);
				loginIntent.setAction("sa_action_login");
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(loginIntent, 4);
            } else if (isViewIntent(intent)) {
                // handleIncomingFile reads getIntent(), so it must run before the intent is
                // replaced.
                handleIncomingFile();
				setIntent(new Intent());
			}
		}

        @Override
        public String toString() {
            return intent.getAction();
        }
    }
}
