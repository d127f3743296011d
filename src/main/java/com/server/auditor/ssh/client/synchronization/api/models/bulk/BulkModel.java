/*
 * Holds one bulk upload as Gson maps it to JSON. Each list of changed items is written under its
 * "_set" key, next to the full-sync flag, the deletions and the last sync time. The constructor
 * only assigns its arguments, in the order the fields are declared. The JSON names come from each
 * SerializedName, not from the Java field names.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulk;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk;

import java.util.List;

/**
 * The bulk upload: every changed local item of each kind, the server ids of local deletions and
 * the time of the last sync that the changes are relative to.
 */
public class BulkModel {

    /**
     * As a primitive it cannot be null, so it appears in the JSON on every upload.
     */
    @Expose
    @SerializedName("is_full_sync")
    public boolean isFullSync;

    @Expose
    @SerializedName("host_set")
    public List<HostBulk> hosts;

    @Expose
    @SerializedName("sshconfig_set")
    public List<SshConfigBulk> sshConfigs;

    @Expose
    @SerializedName("telnetconfig_set")
    public List<TelnetConfigBulk> telnetConfigs;

    @Expose
    @SerializedName("proxycommand_set")
    public List<ProxyBulk> proxies;

    /**
     * The field name and the key differ in style; renaming the field leaves the JSON as it is,
     * while changing "snippet_set" changes what the server receives.
     */
    @Expose
    @SerializedName("snippet_set")
    public List<SnippetBulk> mSnippetBulks;

    @Expose
    @SerializedName("portknocking_set")
    public List<PortKnockingBulk> mPortKnockingBulks;

    @Expose
    @SerializedName("sshkeycrypt_set")
    public List<SshKeyBulk> sshKeys;

    @Expose
    @SerializedName("group_set")
    public List<GroupBulk> groups;

    /**
     * Tags use the Tag model itself rather than a separate bulk type.
     */
    @Expose
    @SerializedName("tag_set")
    public List<Tag> tags;

    @Expose
    @SerializedName("taghost_set")
    public List<TagHostBulk> tagHosts;

    @Expose
    @SerializedName("snippethost_set")
    public List<SnippetHostBulk> snippetHosts;

    @Expose
    @SerializedName("hostchain_set")
    public List<ChainHostBulk> chainHosts;

    @Expose
    @SerializedName("knownhost_set")
    public List<KnownHostBulk> knownHosts;

    @Expose
    @SerializedName("pfrule_set")
    public List<RuleBulk> pfRules;

    /**
     * Named sshIdentities in Java but sent as "identity_set"; the constructor parameter is called
     * identities.
     */
    @Expose
    @SerializedName("identity_set")
    public List<IdentityBulk> sshIdentities;

    /**
     * Deletions of all kinds travel in one DeleteSet object rather than one list per kind.
     */
    @Expose
    @SerializedName("delete_sets")
    public DeleteSet deleteSet;

    /**
     * Sent as text exactly as given; this class does no date formatting.
     */
    @Expose
    @SerializedName("last_synced")
    public String lastSynced;

    /**
     * Stores the given list references without copying, so a list pruned in place later, as the
     * filter's removeAll checks do, changes the upload too. With Gson's default settings, a null
     * list or field is left out of the JSON rather than sent as null.
     */
    public BulkModel(boolean isFullSync, List<HostBulk> hosts, List<SshConfigBulk> sshConfigs,
                     List<TelnetConfigBulk> telnetConfigs, List<ProxyBulk> proxies,
                     List<SnippetBulk> snippets, List<PortKnockingBulk> portKnockings,
                     List<SshKeyBulk> sshKeys, List<GroupBulk> groups, List<Tag> tags,
                     List<TagHostBulk> tagHosts, List<SnippetHostBulk> snippetHosts,
                     List<ChainHostBulk> chainHosts, List<KnownHostBulk> knownHosts,
                     List<RuleBulk> pfRules, List<IdentityBulk> identities, DeleteSet deleteSet,
                     String lastSynced) {
        this.isFullSync = isFullSync;
        this.hosts = hosts;
        this.sshConfigs = sshConfigs;
        this.telnetConfigs = telnetConfigs;
        this.proxies = proxies;
        this.mSnippetBulks = snippets;
        this.mPortKnockingBulks = portKnockings;
        this.sshKeys = sshKeys;
        this.groups = groups;
        this.tags = tags;
        this.tagHosts = tagHosts;
        this.snippetHosts = snippetHosts;
        this.chainHosts = chainHosts;
        this.knownHosts = knownHosts;
        this.pfRules = pfRules;
        this.sshIdentities = identities;
        this.deleteSet = deleteSet;
        this.lastSynced = lastSynced;
    }
}
