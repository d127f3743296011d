/*
 * Turns an Android NSD (DNS-SD) service result into an unsaved Host, so a discovered service can
 * be listed and matched like a saved host. The constructor hands the converted Host to HostItem,
 * which supplies matching, icon, group and footer handling. Service types containing
 * "_telnet._tcp" become telnet configs, and every other type becomes an ssh config.
 */
package com.server.auditor.ssh.client.suggestion.item;

import android.annotation.TargetApi;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.net.InetAddress;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DiscoveredHostItem extends HostItem {

    public DiscoveredHostItem(NsdServiceInfo discoveredHost, int pos) {
        super(toHost(discoveredHost), pos);
    }

    private static Host toHost(NsdServiceInfo serviceInfo) {
        Host host;

        String address = getAddress(serviceInfo);
        Integer port = getPort(serviceInfo);
        ConnectionRemoteProperties properties;
        // Telnet configs take the service's own port directly, so the workstation rule in getPort
        // does not apply to them.
        if (serviceInfo.getServiceType().contains("_telnet._tcp")) {
            properties = new TelnetProperties(null, null,
                    null, null, serviceInfo.getPort(), null);
        } else {
            properties = new SshProperties(port, null,
                    null, null, null, false,  null);
        }

        host = new Host(address);
        host.setAlias(serviceInfo.getServiceName());
        host.setConfig(serviceInfo.getServiceType().contains("_telnet._tcp")
                ? ConnectionType.telnet
                : ConnectionType.ssh, properties);
        return host;
    }

    /**
     * Falls back to the service name when the service has no resolved InetAddress, so an
     * unresolved service still gets a host string.
     */
    private static String getAddress(NsdServiceInfo resolvedService) {
        InetAddress inetAddress = resolvedService.getHost();
        if (inetAddress == null) {
            return resolvedService.getServiceName();
        }

        return inetAddress.getHostAddress();
    }

    /**
     * Returns null for "_workstation._tcp" services, which leaves the SshProperties port unset;
     * for any other type the advertised port is kept.
     */
    private static Integer getPort(NsdServiceInfo resolvedService) {
        Integer port = resolvedService.getPort();
        if (resolvedService.getServiceType().contains("_workstation._tcp")) {
            port = null;
        }

        return port;
    }

    /**
     * Forces the detailed branch of HostItem.getDetail whatever the caller passes, so the footer
     * follows the match type (the formatted host by default) instead of the group path.
     */
    @Override
    public CharSequence getDetail(String[] queryWords, boolean isDetailedView) {
        return super.getDetail(queryWords, true);
    }
}
