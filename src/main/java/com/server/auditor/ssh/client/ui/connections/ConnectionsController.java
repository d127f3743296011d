package com.server.auditor.ssh.client.ui.connections;

import android.content.Context;

import com.server.auditor.ssh.client.callbacks.HostActionListener;
import com.server.auditor.ssh.client.connections.TerminalConnectionController;

/**
 * The drawer's controller of the terminals section: starts, opens and closes terminal sessions as
 * TerminalConnectionController does.
 */
public class ConnectionsController extends TerminalConnectionController {

    /**
     * The context and listener go straight to TerminalConnectionController; this class adds no
     * behaviour of its own.
     */
    public ConnectionsController(Context context, HostActionListener listener) {
        super(context, listener);
    }
}
