package com.valmenex.termius.libtermius.wrappers;

import java.util.List;

/**
 * The hops of one host chain: a local port forwarding per hop, each reaching the next host
 * through the previous hop's forwarded port. Kept under the id of the session it serves.
 */
public class HostChainSession {
    private final List<PortForwardingSession> portForwardingSessions;
    private final int sessionId;

    /**
     * The list is kept, not copied, so later changes the caller makes to it show here too.
     */
    public HostChainSession(List<PortForwardingSession> portForwardingSessions, int sessionId) {
        this.portForwardingSessions = portForwardingSessions;
        this.sessionId = sessionId;
    }

    public List<PortForwardingSession> getPortForwardingSessions() {
        return portForwardingSessions;
    }

    public int getSessionId() {
        return sessionId;
    }
}
