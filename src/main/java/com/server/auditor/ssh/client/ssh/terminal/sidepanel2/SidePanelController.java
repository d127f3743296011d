/*
 * SidePanelManager for the terminal screen. It maps a PanelType to a factory and passes itself in,
 * so factories can read its connection and navigation click listener. On attachPanel it installs
 * an ActionBarDrawerToggle that forwards drawer events to the given listener, posts a
 * TerminalSessionInfo on open when a session id is set, and widens the container on tablets.
 * setConnection and setSessionId hold the state those callbacks read, so set them before the
 * drawer opens or a panel is created.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelFactory;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelManager;
import com.server.auditor.ssh.client.ssh.terminal.history.SnippetsPanelFactory;
import com.server.auditor.ssh.client.ssh.terminal.quickconnect.QuickConnectPanelFactory;
import com.server.auditor.ssh.client.ssh.terminal.sftp.SftpPanelFactory;
import com.server.auditor.ssh.client.utils.EventBusHolder;

public class SidePanelController implements SidePanelManager {
    private Connection connection;
    /**
     * Boxed so that null can mean no session yet; onDrawerOpened checks for that.
     */
    private Integer sessionId;
    private DrawerLayout drawerLayout;
    private Context context;
    private DrawerLayout.DrawerListener drawerListener;
    private View.OnClickListener navigationClickListener;
    private ViewGroup sidePanelContainer;

    /**
     * Unboxes sessionId, so calling this before setSessionId with a non-null id throws
     * NullPointerException.
     */
    public int getSessionId() {
        return sessionId;
    }

    public View.OnClickListener getNavigationClickListener() {
        return navigationClickListener;
    }

    public SidePanelController(Context context, View.OnClickListener navigationClickListener, DrawerLayout drawerLayout, DrawerLayout.DrawerListener drawerListener) {
        this.context = context;
        this.navigationClickListener = navigationClickListener;
        this.drawerListener = drawerListener;
        this.drawerLayout = drawerLayout;
    }

    private DrawerLayout.DrawerListener createDrawerToggle(View view) {
        // context must be an Activity, and 0, 0 are passed as the open and close description
        // resources. createToolbar runs here, so building the toggle also installs the support
        // action bar.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle((Activity) context, drawerLayout,
                createToolbar(view), 0, 0) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                drawerListener.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerListener.onDrawerOpened(drawerView);
                // Posts only once a session id is set, carrying whatever connection is set at the
                // moment the drawer opens.
                if (sessionId != null)
                    EventBusHolder.getEventBus().post(new TerminalSessionInfo(sessionId, connection));
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                drawerListener.onDrawerStateChanged(newState);
            }
        };
        // With the drawer indicator off, the toolbar's navigation button calls
        // navigationClickListener instead of toggling the drawer.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setToolbarNavigationClickListener(navigationClickListener);
        return drawerToggle;
    }

    /**
     * Requires context to be an AppCompatActivity and view to contain tabLayout and toolbar; the
     * toolbar becomes the activity's support action bar with the up arrow shown.
     */
    private Toolbar createToolbar(View view) {
        // Hide the panel's tab layout on phones
        if (!context.getResources().getBoolean(R.bool.isTablet))
            view.findViewById(R.id.tabLayout).setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((androidx.appcompat.app.AppCompatActivity) context).setSupportActionBar(toolbar);
        ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) context).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
        return toolbar;
    }

    @Override
    public SidePanel createPanel(PanelType panelType) {
        // Any type not listed in the switch leaves the factory null, so this returns null for it.
        SidePanelFactory panelFactory = null;
        SidePanel fragment = null;
        switch (panelType) {
            case Snippets:
                panelFactory = new SnippetsPanelFactory();
                break;
            case QC:
                panelFactory = new QuickConnectPanelFactory();
                break;
            case Sftp:
                panelFactory = new SftpPanelFactory();
                break;
        }
        if (panelFactory != null)
            fragment = panelFactory.createPanel(this);

        return fragment;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void attachPanel(ViewGroup container, View view) {
        // setDrawerListener replaces any earlier listener, so each attach binds the drawer to the
        // newest view's toolbar.
        drawerLayout.setDrawerListener(createDrawerToggle(view));
        sidePanelContainer = container;
        // Runs after the container is stored, since updateLayoutWidth does nothing while it is
        // null.
        updateLayoutWidth();
    }

    @Override
    public PanelType getDefaultPanelType() {
        return PanelType.Snippets;
    }

    @Override
    public void updateLayoutWidth() {
        // Does nothing on phones, or before attachPanel has stored a container.
        if (context.getResources().getBoolean(R.bool.isTablet) && sidePanelContainer != null) {
            Resources r = context.getResources();
            // getDimension returns pixels as a float and the cast truncates, so 320.75 becomes
            // 320.
            int newWidth = (int) r.getDimension(R.dimen.side_panel_width);
            ViewGroup.LayoutParams params = sidePanelContainer.getLayoutParams();
            params.width = newWidth;
            drawerLayout.updateViewLayout(sidePanelContainer, params);
            // setRight resizes the current bounds at once, while the updated layout params only
            // apply on the next layout pass.
            sidePanelContainer.setRight(sidePanelContainer.getLeft() + newWidth);
        }
    }

}
