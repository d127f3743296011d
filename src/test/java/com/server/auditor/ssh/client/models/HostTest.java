/*
 * Covers three host rules. The first is a connection type derived from which property sets a host
 * carries until it is set by hand. The second is SSH settings patched from a group, either
 * directly or through stored groups up the parent chain. The third is cloneConnection on a fully
 * filled host. Only the chain test touches the database, through the adapter registry and
 * SshConfigHelper, which stores SSH settings and returns the id a group refers to.
 */
package com.server.auditor.ssh.client.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.utils.connection.SshConfigHelper;
import com.server.auditor.ssh.client.utils.hostconfig.ConnectionTypeResolver;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules hosts carry: their type from their settings, group settings filling gaps, and copies through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void typeFollowsTheSettingsUnlessSet() {
        Host host = new Host("example.org");
        // With no properties the type is none; adding ssh and then telnet gives both_ssh_telnet,
        // and the URI still uses ssh on its default port 22.
        assertEquals(ConnectionType.none, host.getType());
        host.setConfig(ConnectionType.ssh, new SshProperties());
        assertEquals(ConnectionType.ssh, host.getType());
        host.setConfig(ConnectionType.telnet, new TelnetProperties());
        assertEquals(ConnectionType.both_ssh_telnet, host.getType());
        assertEquals("ssh://example.org:22", host.getUri().toString());
        // Passing null removes the SSH settings, so the type falls back to telnet and the URI to
        // port 23.
        host.setConfig(ConnectionType.ssh, null);
        assertEquals(ConnectionType.telnet, host.getType());
        assertEquals("telnet://example.org:23", host.getUri().toString());
        // An explicit type wins over the one derived from the remaining telnet settings.
        host.setType(ConnectionType.ssh);
        assertEquals(ConnectionType.ssh, host.getType());

        Host local = new Host("local", "Local Terminal", new LocalProperties("/system/bin/sh"));
        assertEquals(ConnectionType.local, local.getType());
        assertEquals(HostType.local, local.getHostType());
    }

    @Test
    public void groupSettingsFillOnlyWhatTheHostLeavesUnset() {
        // The host sets only a colour scheme and a user, leaving every other field null for the
        // group to fill.
        SshProperties own = new SshProperties(null, "solarized", null, null,
                new Identity("root", null, null, false), false, null);
        Identity groupIdentity = new Identity("admin", "secret", new SshKeyDBModel("key", "", "pem", ""), true);
        SshProperties group = new SshProperties(2222, "monokai", 14, "UTF-8", groupIdentity, false, null);

        own.patchConfig(group);

        // Port 2222 and size 14 come from the group, while the host's solarized and root beat
        // monokai and admin. The password and key come from the group identity because the host's
        // identity has none.
        assertEquals(Integer.valueOf(2222), own.getPort());
        assertEquals("solarized", own.getColorScheme());
        assertEquals(Integer.valueOf(14), own.getFontSize());
        assertEquals("root", own.getUser());
        assertEquals("secret", own.getIdentity().getPassword());
        assertEquals("pem", own.getSshKey().getPrivateKey());
    }

    @Test
    public void storedGroupsDownTheChainFillWhatTheHostLeavesUnset() {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        GroupDBModel parent = new GroupDBModel("Servers");
        // Each group stores its SSH settings first and keeps the returned id. The parent is posted
        // before the child so that the child can point at the parent's database id.
        parent.setSshConfigId(SshConfigHelper.saveSshConfig(
                new SshProperties(2222, "monokai", 14, null, null, true, "mosh-server")));
        long parentId = registry.getGroupApiAdapter().postItem(parent);
        GroupDBModel child = new GroupDBModel("Web");
        child.setParentGroupId(parentId);
        child.setSshConfigId(SshConfigHelper.saveSshConfig(
                new SshProperties(null, "solarized", null, null, null, false, null)));
        long childId = registry.getGroupApiAdapter().postItem(child);
        child.setIdInDatabase(childId);
        Host host = new Host("example.org", "Web", new SshProperties(), null, null, child, null);

        SshProperties merged = SshHostConfigMerger.patchHost(host).getSshProperties();

        // Port, font size and mosh come from the parent because neither the child nor the host
        // sets them. The child's solarized overrides the parent's monokai.
        assertEquals(Integer.valueOf(2222), merged.getPort());
        assertEquals("solarized", merged.getColorScheme());
        assertEquals(Integer.valueOf(14), merged.getFontSize());
        assertTrue(merged.isUseMosh());
        assertEquals("mosh-server", merged.getMoshServerCommand());
        // Resolving by the child's id gives ssh, and local settings take the child's colour
        // scheme, while telnet settings get null.
        assertEquals(ConnectionType.ssh, ConnectionTypeResolver.resolveConnectionType(childId));
        assertEquals("solarized", new LocalProperties("/system/bin/sh").getMergedColorScheme(childId));
        assertNull(new TelnetProperties().getMergedColorScheme(childId));
    }

    @Test
    public void cloneCopiesEverySettingThroughAParcel() {
        SshProperties ssh = new SshProperties(2200, "monokai", 12, "UTF-8",
                new Identity("Work", "me", "pw", new SshKeyDBModel("key", "phrase", "pem", "pub"), 7L, true),
                3L, new SnippetItem("uptime", "uptime", 5L), new Proxy(ProxyType.socks, "proxy", 1080, null),
                true, "mosh-server", "A=1", true);
        Host host = new Host("example.org", "Example", ssh, null, null, new GroupDBModel("Servers"), "ubuntu",
                9L, null, null, 4, Boolean.TRUE);
        host.setShared(true);

        // The copy must be a separate object graph: its SSH settings are another instance, yet the
        // hosts compare equal and the nested identity, key, proxy and snippet values come back
        // intact.
        Host copy = (Host) host.cloneConnection();

        assertNotSame(host.getSshProperties(), copy.getSshProperties());
        assertEquals(host, copy);
        assertEquals(Long.valueOf(9L), copy.getHostId());
        assertEquals("Servers", copy.getGroup().getTitle());
        assertEquals(host.getOsModelType(), copy.getOsModelType());
        assertEquals(Boolean.TRUE, copy.getBackspaceType());
        SshProperties copied = copy.getSshProperties();
        assertEquals("pw", copied.getIdentity().getPassword());
        assertEquals("phrase", copied.getSshKey().getPassphrase());
        assertEquals(ProxyType.socks, copied.getProxy().getType());
        assertEquals("uptime", copied.getStartupSnippet().getScript());
        assertEquals("mosh-server", copied.getMoshServerCommand());
        assertEquals(Boolean.TRUE, copied.isUseAgentForwarding());
        // The source has no telnet settings, and the copy keeps that null rather than creating
        // empty ones.
        assertNull(copy.getTelnetProperties());
    }
}
