package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.knocking.ForwardRule;
import com.server.auditor.ssh.client.knocking.PauseRule;
import com.server.auditor.ssh.client.knocking.PortKnocker;
import com.server.auditor.ssh.client.knocking.TcpRule;
import com.server.auditor.ssh.client.knocking.UdpRule;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;
import com.server.auditor.ssh.client.utils.hostconfig.TelnetHostConfigMerger;

import java.util.ArrayList;
import java.util.List;

/**
 * Prepares connections for their sessions.
 */
public class TerminalConnectionManager {

    /**
     * Fills the settings a host leaves open from the SSH and telnet configs of its groups.
     */
    public static void mergeGroupConfig(BaseConnection connection) {
        if (connection instanceof Host) {
            SshHostConfigMerger.patchHost((Host) connection);
            TelnetHostConfigMerger.patchHost((Host) connection);
        }
    }

    /**
     * Knocks on the host's ports in the order the script gives: comma-separated "port:protocol"
     * pieces, TCP when no protocol is named, "P" or nothing after the colon for a pause of that
     * many milliseconds, e.g. "7000:tcp,8000:udp,500:P,9000".
     */
    public static void portKnocking(Host host, String script, PortKnocker.Listener listener) {
        List<ForwardRule> rules = new ArrayList<>();
        for (String piece : script.replaceAll("\\s", "").split(",")) {
            if (piece.isEmpty()) {
                continue;
            }
            String[] parts = piece.split(":", -1);
            int index = Integer.parseInt(parts[0]);
            String protocol = parts.length > 1 ? parts[1] : "tcp";
            if (protocol.equalsIgnoreCase("udp")) {
                rules.add(new UdpRule(index));
            } else if (protocol.isEmpty() || protocol.equalsIgnoreCase("p")) {
                rules.add(new PauseRule(index));
            } else {
                rules.add(new TcpRule(index));
            }
        }
        new PortKnocker(host.getHost()).knock(listener, rules.toArray(new ForwardRule[0]));
    }
}
