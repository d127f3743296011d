/*
 * Holds one bulk sync response as Gson reads it from JSON: one list per kind of synced item, the
 * server ids deleted since the last sync, and the server's time. BulkDataMergeService.merge takes
 * one such list with the DeleteSet. It skips a null list and applies the deletions only after the
 * items are stored. None of these fields has an initial value, so a key the server leaves out
 * leaves its field null rather than empty.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleFullData;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingFullData;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;

import java.util.List;

/**
 * The server's answer to a bulk upload or download: the items changed since the given time, with
 * their server ids (and local ids for items just created), the server ids deleted since then and
 * the server's time of this sync.
 */
public class BulkModelFullData {

    @Expose
    @SerializedName("sshkeycrypt_set")
    public List<SshKeyFullData> sshKeys;

    @Expose
    @SerializedName("identity_set")
    public List<IdentityFullData> sshIdentities;

    /**
     * Keys are the server's set names. The same names key the id lists in DeleteSet and the string
     * references HostBulk builds, such as "sshconfig_set/12".
     */
    @Expose
    @SerializedName("sshconfig_set")
    public List<SshConfigFullData> sshConfigs;

    @Expose
    @SerializedName("telnetconfig_set")
    public List<TelnetConfigFullData> telnetConfigs;

    @Expose
    @SerializedName("proxycommand_set")
    public List<ProxyFullData> proxies;

    /**
     * GroupFullData implements IParentGroup, so ReorderGroupUtil.reorderGroupList can put this
     * list in parent-first order, in place, so that a parent can be stored before its child.
     */
    @Expose
    @SerializedName("group_set")
    public List<GroupFullData> groups;

    @Expose
    @SerializedName("host_set")
    public List<HostFullData> hosts;

    @Expose
    @SerializedName("pfrule_set")
    public List<RuleFullData> pfRules;

    @Expose
    @SerializedName("tag_set")
    public List<TagFullData> tags;

    @Expose
    @SerializedName("knownhost_set")
    public List<KnownHostFullData> knownHosts;

    @Expose
    @SerializedName("taghost_set")
    public List<TagHostFullData> tagHosts;

    @Expose
    @SerializedName("snippethost_set")
    public List<SnippetHostFullData> snippetHosts;

    /**
     * Each chain names its hosts by server id, and BulkMergeChainHosts drops any host with no
     * local row yet, so hosts have to be merged before chains.
     */
    @Expose
    @SerializedName("hostchain_set")
    public List<ChainHostFullData> chainHosts;

    @Expose
    @SerializedName("snippet_set")
    public List<SnippetFullData> snippets;

    @Expose
    @SerializedName("portknocking_set")
    public List<PortKnockingFullData> portKnockings;

    /**
     * Null when the key is absent, since the field has no initial value; the lists inside
     * DeleteSet start out empty.
     */
    @Expose
    @SerializedName("delete_sets")
    public DeleteSet deleteSet;

    /**
     * The server's time for this sync, kept as the raw string and not parsed here.
     */
    @Expose
    @SerializedName("now")
    public String lastSync;
}
