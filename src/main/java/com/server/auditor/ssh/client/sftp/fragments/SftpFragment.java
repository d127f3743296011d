/*
 * Creates two file panes and their connection slots in onCreate, before any view exists, and gives
 * both panes one shared transfer controller. A pane connects only once its view exists: through
 * the child lifecycle callback, or at once when a pick arrives for a pane that is already shown. A
 * session that arrives after its pane's connection was replaced, or after its view is gone, is
 * dropped. Back, the delete key and commands act on the selected pane. On phones it follows the
 * pager page; on tablets only runCommandInPane moves it. The options menu closes remote sessions
 * or reapplies the hidden-files setting to both panes.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Bucket;
import com.google.android.material.tabs.TabLayout;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.pager.SftpPagerAdapter;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.fragments.hostngroups.HostActionHandler;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import com.server.auditor.ssh.client.transfer.BaseSftpManager;
import com.server.auditor.ssh.client.transfer.SftpConnectionListener;
import com.server.auditor.ssh.client.transfer.SftpConnector;
import com.server.auditor.ssh.client.transfer.SftpTransferController;

import app.terminal.model.SortMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SFTP section: two file panes (local and remote by default) shown side by side on tablets or
 * as two tabs of a pager otherwise. Each pane connects when its view exists; a host or bucket
 * picked in a pane replaces that pane's connection.
 */
public class SftpFragment extends Fragment implements CountProvider {

    /**
     * One pane and the connection it lists.
     */
    protected static class Pane {
        /**
         * Fixed for the fragment's life; only the connection changes as hosts are picked.
         */
        final SftpFileSystemFragment fragment;
        /**
         * Null means the pane has nothing to connect to yet.
         */
        Connection connection;

        Pane(SftpFileSystemFragment fragment) {
            this.fragment = fragment;
        }

        public Connection getConnection() {
            return connection;
        }
    }

    /**
     * The two fragments; firstPane and secondPane wrap these same two with their connections.
     */
    protected SftpFileSystemFragment leftPane;
    protected SftpFileSystemFragment rightPane;
    protected Pane firstPane;
    protected Pane secondPane;
    /**
     * Starts on the first pane; the pager and runCommandInPane move it.
     */
    protected Pane selectedPane;
    protected ViewPager viewPager;
    protected boolean enabled;

    /**
     * Read only in onCreate, so it must be set before the fragment is created to affect the panes.
     */
    private List<Connection> connections = new ArrayList<>();
    private HostActionHandler terminalListener;
    private SftpPagerAdapter pagerAdapter;

    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }

    /**
     * The local device in the first pane and this connection in the second.
     */
    public void setConnection(Connection connection) {
        // Replaces the list, so a call after onCreate changes no pane.
        setConnections(Arrays.asList(SftpConnector.localConnection, connection));
    }

    public void setTerminalListener(HostActionHandler terminalListener) {
        this.terminalListener = terminalListener;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected boolean isSinglePane() {
        // Tablets show both panes side by side; everything else gets the pager.
        return !getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public int getCount() {
        return R.string.nav_sftp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        leftPane = new SftpFileSystemFragment();
        rightPane = new SftpFileSystemFragment();
        firstPane = new Pane(leftPane);
        secondPane = new Pane(rightPane);
        selectedPane = firstPane;
        // With no connections given, the first pane lists the local device and the second stays
        // empty until a host is picked.
        firstPane.connection = connections.size() > 0 ? connections.get(0) : SftpConnector.localConnection;
        secondPane.connection = connections.size() > 1 ? connections.get(1) : null;

        SftpTransferController transferController = new SftpTransferController(this);
        List<Fragment> panes = Arrays.asList(leftPane, rightPane);
        transferController.setFragments(panes);
        // Any host activity other than the navigation drawer counts as the terminal.
        boolean inTerminal = !(getActivity() instanceof SshNavigationDrawerActivity);
        for (SftpFileSystemFragment pane : Arrays.asList(leftPane, rightPane)) {
            pane.setTransferController(transferController);
            pane.setInTerminal(inTerminal);
            // Each pick replaces the connection of the pane that made it; the loop variable is
            // captured once per pane.
            pane.setHostPickListener(host -> setPaneConnection(pane, host));
        }
        // A pane connects once its view exists, since the listing needs its views.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
                // Only the two panes are handled; any other child gives null and is ignored. The
                // false flag watches only direct children of this manager.
                Pane pane = paneOf(f);
                if (pane != null && pane.connection != null) {
                    connect(pane.fragment, pane.connection);
                }
            }
        }, false);
        // Both panes are given to the pager even on tablets, where it stays hidden.
        pagerAdapter = new SftpPagerAdapter(getChildFragmentManager());
        pagerAdapter.setFragments(panes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sftp_fragment, container, false);
        viewPager = view.findViewById(R.id.view_pager);
        View ownTabs = view.findViewById(R.id.tabLayout);
        if (isSinglePane()) {
            view.findViewById(R.id.sftp_panes).setVisibility(View.GONE);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Page 0 is the first pane, any other page the second.
                    selectedPane = position == 0 ? firstPane : secondPane;
                }
            });
            // A host screen that shows its own tab layout (the terminal's side panel) shows the
            // tabs; the drawer's stays hidden outside the sections that show it.
            TabLayout tabs = getActivity().findViewById(R.id.tabLayout);
            // The activity's tab layout is used only when it exists and is visible; otherwise this
            // layout's own tabs are.
            if (tabs == null || tabs.getVisibility() != View.VISIBLE) {
                tabs = (TabLayout) ownTabs;
            } else {
                // Only one tab strip shows at a time.
                ownTabs.setVisibility(View.GONE);
            }
            tabs.setupWithViewPager(viewPager);
        } else {
            viewPager.setVisibility(View.GONE);
            ownTabs.setVisibility(View.GONE);
            // On tablets the panes go straight into their containers; creating their views
            // triggers the connect through the lifecycle callback.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.sftp_left_pane, leftPane)
                    .replace(R.id.sftp_right_pane, rightPane)
                    .commit();
        }
        return view;
    }

    private Pane paneOf(Fragment fragment) {
        // Compares references, giving null for any fragment that is not one of the two panes.
        return fragment == leftPane ? firstPane : fragment == rightPane ? secondPane : null;
    }

    /**
     * Keeps the connection for the pane and connects it when the pane's view exists.
     */
    public void setPaneConnection(SftpFileSystemFragment pane, Connection connection) {
        // Only the two panes are valid here, since paneOf gives null for any other fragment.
        Pane target = paneOf(pane);
        target.connection = connection;
        // A null connection just clears the slot; a pane without a view connects later through the
        // lifecycle callback.
        if (connection != null && pane.getView() != null) {
            connect(pane, connection);
        }
    }

    private void connect(SftpFileSystemFragment pane, Connection connection) {
        SftpConnectionListener listener = new SftpConnectionListener() {
            @Override
            public void onConnected(BaseSftpManager manager) {
                // Identity check: if another host was picked while this one was connecting, the
                // late session is not shown.
                if (paneOf(pane).connection == connection && pane.getView() != null) {
                    pane.setSftpSession(manager);
                    // The pager is notified even on tablets, where it is hidden.
                    pagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    // Posted to the main thread before the toast is shown; once the fragment has
                    // no activity, the error is not shown.
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show());
                }
            }

            @Override
            public void onDisconnected() {
            }
        };
        SftpConnector connector = new SftpConnector(getActivity());
        // A bucket wrapper connects through S3 with the keys, bucket and region of its
        // S3Connection; every other connection goes through the SSH path.
        if (connection instanceof HostBucketWrapper) {
            S3Connection s3 = ((HostBucketWrapper) connection).getS3Connection();
            connector.connectS3(new BasicAWSCredentials(s3.getAccessKey(), s3.getSecretKey()),
                    s3.getBucket(), s3.getRegion(), listener);
        } else {
            // A terminal's connection lends its terminal session to the pane.
            long terminalId = connection instanceof ActiveConnection ? connection.getId() : -1;
            connector.connect(connection, terminalId, listener);
        }
    }

    /**
     * Opens a terminal for the pane's host that runs the command first.
     */
    public void runCommandInPane(String command, int paneId) {
        // Any id other than 1 selects the first pane, and selection moves to the pane the command
        // is for.
        selectedPane = paneId == 1 ? secondPane : firstPane;
        Connection connection = selectedPane.getConnection().cloneConnection();
        connection.getOrCreateSshPropertiesIfNotExist().setStartupSnippet(new SnippetItem(command, -1L));
        terminalListener.handleConnection(connection);
    }

    /**
     * Back: true when the activity should handle it, false when the pane took it (a picker closed
     * or the pane went up a folder).
     */
    public boolean canGoBack() {
        SftpFileSystemFragment pane = selectedPane.fragment;
        // The tablet flag picks which back rule the pane applies.
        return getResources().getBoolean(R.bool.isTablet) ? pane.shouldHandleBackOnTablet() : pane.shouldHandleBackOnPhone();
    }

    /**
     * The delete key: the selected pane goes up a folder.
     */
    public boolean canGoForward() {
        return selectedPane.fragment.navigateUpOnTablet();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sftp_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.close_all_sftp) {
            // Remote sessions are closed and their panes emptied; the local device stays listed.
            SessionManager.getInstance().disconnectAllSftpSessions();
            for (Pane pane : Arrays.asList(firstPane, secondPane)) {
                // A reference comparison with the shared local connection object.
                if (pane.connection != SftpConnector.localConnection) {
                    pane.connection = null;
                    pane.fragment.setEntries(null);
                }
            }
            return true;
        } else if (item.getItemId() == R.id.sftp_preferences) {
            // A changed hidden-files setting lists both panes again with it.
            new SftpDialogs().showPreferencesDialog(getActivity(), (dialog, which) -> {
                // Rereads the stored setting with the same default as the path header and gives
                // both panes the result.
                SortMode mode = TermiusStorage.getInstance().getPreferences().getBoolean("show_hidden_settings", true)
                        ? SortMode.Abc_show : SortMode.Abc_hide;
                leftPane.setVisibilityMode(mode);
                rightPane.setVisibilityMode(mode);
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An S3 bucket with the keys and region that open it.
     */
    public static class S3Connection implements Parcelable {
        /**
         * Written to a parcel as plain strings along with the other fields.
         */
        private final String accessKey;
        private final String secretKey;
        private final Bucket bucket;
        private final String region;

        public S3Connection(String accessKey, String secretKey, Bucket bucket, String region) {
            this.accessKey = accessKey;
            this.secretKey = secretKey;
            this.bucket = bucket;
            this.region = region;
        }

        /**
         * Reads in the order writeToParcel writes; the bucket is rebuilt from its name alone, so
         * its other fields do not survive a parcel.
         */
        protected S3Connection(Parcel in) {
            this(in.readString(), in.readString(), new Bucket(in.readString()), in.readString());
        }

        public String getAccessKey() {
            return accessKey;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public Bucket getBucket() {
            return bucket;
        }

        public String getRegion() {
            return region;
        }

        @Override
        public int describeContents() {
            // No file descriptors are carried.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(accessKey);
            dest.writeString(secretKey);
            // Only the bucket's name is written.
            dest.writeString(bucket.getName());
            dest.writeString(region);
        }

        /**
         * Parcelable needs this creator to rebuild instances from a parcel.
         */
        public static final Creator<S3Connection> CREATOR = new Creator<S3Connection>() {
            @Override
            public S3Connection createFromParcel(Parcel in) {
                return new S3Connection(in);
            }

            @Override
            public S3Connection[] newArray(int size) {
                return new S3Connection[size];
            }
        };
    }
}
