/*
 * Builds the quick-connect side panel as a QuickConnectFragment with the "without_bg" argument
 * set. Its listener acts only on connection events, and onConnectionOpened is ignored. On a
 * connection event it first fires the controller's navigation click listener. Then, 500 ms later,
 * it posts a ConnectionRecord for the new terminal session on the event bus.
 */
package com.server.auditor.ssh.client.ssh.terminal.quickconnect;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.model.ConnectionRecord;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelFactory;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.SidePanelController;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectBaseFragment;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import app.terminal.session.SessionType;

public class QuickConnectPanelFactory implements SidePanelFactory {

    @Override
    public SidePanel createPanel(final SidePanelController sidePanelController) {
        QuickConnectFragment fragment = new QuickConnectFragment();
        Bundle args = new Bundle();
        args.putBoolean("without_bg", true);
        fragment.setArguments(args);

        fragment.setListener(new QuickConnectBaseFragment.ConnectionListener() {
            @Override
            public void onConnectionEvent(final int sessionId, final Connection connection) {
                View.OnClickListener navigationClickListener = sidePanelController.getNavigationClickListener();
                // The listener is optional, and onClick receives a null view, so it must not
                // depend on the clicked view.
                if (navigationClickListener != null)
                    navigationClickListener.onClick(null);
                // A no-argument Handler binds to the calling thread's Looper, so this callback
                // must run on a thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The session is looked up by id when the delayed task runs, not when the
                        // event arrived.
                        EventBusHolder.getEventBus().post(
                                new ConnectionRecord(SessionType.Terminal, connection,
                                        SessionManager.getInstance().getTerminalSession(sessionId), sessionId));
                    }
                }, 500);
            }

            @Override
            public void onConnectionOpened(final Connection connection) {
                //do nothing
            }
        });
        return fragment;
    }
}
