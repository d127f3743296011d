/*
 * Carries, per kind of synced item, the server ids to delete locally, read from the "delete_sets"
 * object of a bulk response. Each list starts empty and the class has a no-argument constructor,
 * which Gson runs. So any kind the server leaves out keeps an empty list, and code such as
 * BulkMergeChainHosts.deleteItems can loop over a list without a null check. An explicit JSON null
 * for a key still overwrites the default with null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Server ids of deleted items, one list per kind. Lists the server leaves out stay empty.
 */
public class DeleteSet {

    /**
     * Keys match the list names in BulkModelFullData, so one kind's changed items and its deleted
     * ids share a set name.
     */
    @Expose
    @SerializedName("sshkeycrypt_set")
    public List<Long> sshKeys = new ArrayList<>();

    @Expose
    @SerializedName("taghost_set")
    public List<Long> tagHosts = new ArrayList<>();

    @Expose
    @SerializedName("identity_set")
    public List<Long> identities = new ArrayList<>();

    @Expose
    @SerializedName("host_set")
    public List<Long> hosts = new ArrayList<>();

    @Expose
    @SerializedName("sshconfig_set")
    public List<Long> sshConfigs = new ArrayList<>();

    @Expose
    @SerializedName("telnetconfig_set")
    public List<Long> telnetConfigs = new ArrayList<>();

    @Expose
    @SerializedName("proxycommand_set")
    public List<Long> proxies = new ArrayList<>();

    @Expose
    @SerializedName("snippet_set")
    public List<Long> snippets = new ArrayList<>();

    @Expose
    @SerializedName("portknocking_set")
    public List<Long> portKnockings = new ArrayList<>();

    @Expose
    @SerializedName("pfrule_set")
    public List<Long> pfRules = new ArrayList<>();

    @Expose
    @SerializedName("group_set")
    public List<Long> groups = new ArrayList<>();

    @Expose
    @SerializedName("tag_set")
    public List<Long> tags = new ArrayList<>();

    @Expose
    @SerializedName("knownhost_set")
    public List<Long> knownHosts = new ArrayList<>();

    @Expose
    @SerializedName("snippethost_set")
    public List<Long> snippetHosts = new ArrayList<>();

    @Expose
    @SerializedName("hostchain_set")
    public List<Long> chainHosts = new ArrayList<>();

    /**
     * Gson runs this constructor when reading a response, so the empty defaults stay in place for
     * absent keys.
     */
    public DeleteSet() {
    }

    /**
     * Stores each given list as it is, without copying, so later changes to a caller's list show
     * up here. A null argument replaces the empty default with null, unlike a key missing from
     * JSON.
     */
    public DeleteSet(List<Long> sshKeys, List<Long> tagHosts, List<Long> identities,
                     List<Long> hosts, List<Long> sshConfigs, List<Long> telnetConfigs,
                     List<Long> proxies, List<Long> snippets, List<Long> portKnockings,
                     List<Long> pfRules, List<Long> groups, List<Long> tags,
                     List<Long> knownHosts, List<Long> snippetHosts, List<Long> chainHosts) {
        this.sshKeys = sshKeys;
        this.tagHosts = tagHosts;
        this.identities = identities;
        this.hosts = hosts;
        this.sshConfigs = sshConfigs;
        this.telnetConfigs = telnetConfigs;
        this.proxies = proxies;
        this.snippets = snippets;
        this.portKnockings = portKnockings;
        this.pfRules = pfRules;
        this.groups = groups;
        this.tags = tags;
        this.knownHosts = knownHosts;
        this.snippetHosts = snippetHosts;
        this.chainHosts = chainHosts;
    }
}
