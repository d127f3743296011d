/*
 * Prunes the lists of a bulk upload before it is sent, so that no item refers by local id to
 * something absent from the same upload. Each check walks one list: a config, host, group,
 * identity or proxy whose optional reference dangles keeps its place and has that field cleared,
 * while a port forwarding rule, port knocking, tag-host, snippet-host or chain-host link whose
 * target dangles is removed from its mutable list in place. All checks share isDangling, which
 * treats only string references as local ones. A null list of items to check makes a check do
 * nothing.
 */
package com.server.auditor.ssh.client.synchronization

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulk
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulk
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulk
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk

/*
 * A bulk upload names an item that is not on the server yet as "<set>/<local id>", and the server
 * can resolve that only when the item goes up in the same upload. These checks drop such
 * references when the item named is missing from the upload: an optional reference is cleared,
 * and a link that cannot stand without it is left out of the upload.
 */

/** Whether the reference names a local item that is not in the upload. */
private fun isDangling(reference: Any?, uploaded: List<*>?): Boolean {
    // A reference that is not a string, such as a number or null, is never treated as dangling and
    // is left alone.
    val local = reference as? String ?: return false
    // Only the number after the last slash counts, so "host_set/12" looks for id 12 and the set
    // name is never compared; a string with no parsable number there counts as dangling.
    val id = local.substringAfterLast('/').toLongOrNull() ?: return true
    // The reference holds only when some uploaded object, whose class simple name ends in "Local",
    // returns an equal value from getId; with equals against a Long, 12 matches a boxed 12L but
    // not an Int 12. A null uploaded list means every parsable reference dangles.
    return uploaded.orEmpty().none { item ->
        item != null && item.javaClass.simpleName.endsWith("Local") &&
                item.javaClass.getMethod("getId").invoke(item) == id
    }
}

fun checkSshConfigsLocalReferences(configs: List<SshConfigBulk>?, identities: List<IdentityBulk>?,
                                   proxies: List<ProxyBulk>?, snippets: List<SnippetBulk>?,
                                   adapter: DbAdapterAbstract<*>) {
    // A config stays in the upload either way; only the fields that name missing items are
    // cleared.
    configs.orEmpty().forEach {
        if (isDangling(it.identityId, identities)) it.clearIdentityId()
        if (isDangling(it.proxyId, proxies)) it.clearProxyId()
        if (isDangling(it.snippetId, snippets)) it.clearSnippetId()
    }
}

fun checkTelnetConfigsLocalReferences(configs: List<TelnetConfigBulk>?, identities: List<IdentityBulk>?,
                                      adapter: DbAdapterAbstract<*>) {
    configs.orEmpty().forEach { if (isDangling(it.identityId, identities)) it.clearIdentityId() }
}

fun checkHostsLocalReferences(hosts: List<HostBulk>?, sshConfigs: List<SshConfigBulk>?,
                              telnetConfigs: List<TelnetConfigBulk>?, groups: List<GroupBulk>?,
                              adapter: DbAdapterAbstract<*>) {
    hosts.orEmpty().forEach {
        if (isDangling(it.sshConfigId, sshConfigs)) it.clearSshConfigId()
        if (isDangling(it.telnetConfigId, telnetConfigs)) it.clearTelnetConfigId()
        if (isDangling(it.groupId, groups)) it.clearGroupId()
    }
}

fun checkGroupsLocalReferences(groups: List<GroupBulk>?, sshConfigs: List<SshConfigBulk>?,
                               telnetConfigs: List<TelnetConfigBulk>?, adapter: DbAdapterAbstract<*>) {
    groups.orEmpty().forEach {
        if (isDangling(it.sshConfigId, sshConfigs)) it.clearSshConfigId()
        if (isDangling(it.telnetConfigId, telnetConfigs)) it.clearTelnetConfigId()
        // The parent is looked for in this same groups list, so a group whose local parent is not
        // in this upload loses its parent reference.
        if (isDangling(it.groupId, groups)) it.clearParentGroupId()
    }
}

fun checkIdentitiesLocalReferences(identities: List<IdentityBulk>?, sshKeys: List<*>?,
                                   adapter: DbAdapterAbstract<*>) {
    identities.orEmpty().forEach { if (isDangling(it.sshKeyId, sshKeys)) it.clearSshKeyId() }
}

fun checkPortForwardingRulesLocalReferences(rules: MutableList<RuleBulk>?, hosts: List<HostBulk>?,
                                            adapter: DbAdapterAbstract<*>) {
    // Removes in place: a rule that points at a local host missing from hosts leaves the upload,
    // and a null rules list is skipped.
    rules?.removeAll { isDangling(it.serverId, hosts) }
}

fun checkPortKnockingsLocalReferences(knockings: MutableList<PortKnockingBulk>?, hosts: List<HostBulk>?,
                                      adapter: DbAdapterAbstract<*>) {
    knockings?.removeAll { isDangling(it.host, hosts) }
}

fun checkProxiesLocalReferences(proxies: List<ProxyBulk>?, identities: List<IdentityBulk>?,
                                adapter: DbAdapterAbstract<*>) {
    proxies.orEmpty().forEach { if (isDangling(it.identityId, identities)) it.identityId = null }
}

fun checkTagHostsLocalReferences(tagHosts: MutableList<TagHostBulk>?, hosts: List<HostBulk>?,
                                 tags: List<Tag>?, adapter: DbAdapterAbstract<*>) {
    // A link is dropped when either end dangles, e.g. hostId "host_set/3" with no local host 3 in
    // hosts, even if its tag is present.
    tagHosts?.removeAll { isDangling(it.hostId, hosts) || isDangling(it.tagId, tags) }
}

fun checkSnippetHostsLocalReferences(snippetHosts: MutableList<SnippetHostBulk>?, hosts: List<HostBulk>?,
                                     snippets: List<SnippetBulk>?, adapter: DbAdapterAbstract<*>) {
    snippetHosts?.removeAll { isDangling(it.hostId, hosts) || isDangling(it.snippetId, snippets) }
}

fun checkChainHostsLocalReferences(chainHosts: MutableList<ChainHostBulk>?, sshConfigs: List<SshConfigBulk>?,
                                   adapter: DbAdapterAbstract<*>) {
    chainHosts?.removeAll { isDangling(it.sshConfigId, sshConfigs) }
}
