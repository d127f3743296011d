/*
 * Builds an alert that explains a synchronization conflict reported as a BulkBadRequest and, when
 * the user confirms, deletes the conflicting object from the local database and starts a full
 * sync. show validates the request, then resolveByType matches its objectType string against the
 * MergeObjectType values. That call both stores a matching delete function in resolver and returns
 * a readable description of the object for the message. The positive button calls resolveAndSync,
 * which runs the stored resolver with the request's ids and then always calls
 * syncServiceHelper.startFullSync. Most delete functions first clear rows in other tables that
 * point at the object, by nulling foreign keys or removing link rows, and only then remove the
 * object itself; the dialogShowing flag, the resolver and the sync helper are instance state
 * shared between show and the button callbacks.
 */
package com.server.auditor.ssh.client.utils.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Html
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.database.models.HostDBModel
import com.server.auditor.ssh.client.database.models.IdentityDBModel
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel
import com.server.auditor.ssh.client.database.models.ProxyDBModel
import com.server.auditor.ssh.client.database.models.RuleDBModel
import com.server.auditor.ssh.client.database.models.SnippetDBModel
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel
import com.server.auditor.ssh.client.database.models.SshKeyDBModel
import com.server.auditor.ssh.client.database.models.TagDBModel
import com.server.auditor.ssh.client.database.models.TagHostDBModel
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest
import com.server.auditor.ssh.client.utils.connection.HostRepository
import java.util.Locale

/**
 * All state lives on the instance, so the dialogShowing guard only prevents overlapping dialogs
 * opened through the same MergeIssueDialog object, and resolver always reflects the last
 * resolveByType call made on it.
 */
class MergeIssueDialog {
    /**
     * Each value is the exact objectType string compared with equals in resolveByType, and every
     * constant has a branch there; a type string not listed here falls through to the unhandled
     * branch. The message shows only the part before the first underscore, so "sshkeycrypt_set"
     * appears as "sshkeycrypt" and "proxycommand_set" as "proxycommand".
     */
    enum class MergeObjectType(val value: String) {
        Group("group_set"),
        SshConfig("sshconfig_set"),
        TelnetConfig("telnetconfig_set"),
        Host("host_set"),
        Identity("identity_set"),
        PfRule("pfrule_set"),
        Tag("tag_set"),
        TagHost("taghost_set"),
        HostSnippet("hostsnippet_set"),
        Proxy("proxycommand_set"),
        PortKnocking("portknocking_set"),
        Snippet("snippet_set"),
        KnownHost("knownhost_set"),
        HostChain("hostchain_set"),
        SshKey("sshkeycrypt_set")
    }

    /**
     * True from the moment the dialog is shown until its dismiss listener fires; while true, show
     * returns at once without building a second dialog.
     */
    private var dialogShowing = false
    /**
     * Set by resolveByType to the delete function for the request's type, or to null when the type
     * is unknown; resolveAndSync invokes it with the request's local and remote ids.
     */
    private var resolver: ((Long?, Long?) -> Unit)? = null
    /**
     * Assigned in show before the dialog is built and read only in resolveAndSync, which runs from
     * the positive button, so it is initialized by the time that button can be pressed.
     */
    private lateinit var syncServiceHelper: SyncServiceHelper

    /**
     * The local id wins when both ids are given. The reference cleanup needs the row's local
     * database id, so the remote-id path first loads the model to get idInDatabase; if no row has
     * that remote id, nothing is cleared or removed. With both ids null the call does nothing.
     */
    private fun deleteGroup(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().groupDBAdapter
        if (localId != null) {
            // References are nulled before the row is removed so hosts and subgroups are not left
            // pointing at a group that no longer exists.
            clearGroupReferences(localId)
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let {
                val model = adapter.getItemByRemoteId(it)
                if (model != null) {
                    clearGroupReferences(model.idInDatabase)
                    adapter.removeItemByRemoteId(it)
                }
            }
        }
    }

    /**
     * Same lookup rules as deleteGroup; the references cleared are the ssh_config_id values of
     * hosts and groups that use this config.
     */
    private fun deleteSshConfig(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().sshConfigDBAdapter
        if (localId != null) {
            clearSshConfigReferences(localId)
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let {
                val model = adapter.getItemByRemoteId(it)
                if (model != null) {
                    clearSshConfigReferences(model.idInDatabase)
                    adapter.removeItemByRemoteId(it)
                }
            }
        }
    }

    /**
     * Mirrors deleteSshConfig, but clears telnet_config_id on hosts and groups instead.
     */
    private fun deleteTelnetConfig(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().telnetConfigDBAdapter
        if (localId != null) {
            clearTelnetConfigReferences(localId)
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let {
                val model = adapter.getItemByRemoteId(it)
                if (model != null) {
                    clearTelnetConfigReferences(model.idInDatabase)
                    adapter.removeItemByRemoteId(it)
                }
            }
        }
    }

    /**
     * Deleting a host first removes its tag_host and snippet_host link rows and then the host row;
     * by remote id, the host must exist locally for either step to happen.
     */
    private fun deleteHost(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().hostsDBAdapter
        if (localId != null) {
            clearHostReferences(localId)
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let {
                val model = adapter.getItemByRemoteId(it)
                if (model != null) {
                    clearHostReferences(model.idInDatabase)
                    adapter.removeItemByRemoteId(it)
                }
            }
        }
    }

    /**
     * Before removal, SSH configs, telnet configs and proxy commands that reference this identity
     * get identityId set to null, so they remain but lose the identity.
     */
    private fun deleteIdentity(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().identityDBAdapter
        if (localId != null) {
            clearIdentityReferences(localId)
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let {
                val model = adapter.getItemByRemoteId(it)
                if (model != null) {
                    clearIdentityReferences(model.idInDatabase)
                    adapter.removeItemByRemoteId(it)
                }
            }
        }
    }

    /**
     * Only SSH configs are detached, by setting proxyId to null, before the proxy row is removed.
     */
    private fun deleteProxy(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().proxyDBAdapter
        if (localId != null) {
            clearProxyReferences(localId)
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let {
                val model = adapter.getItemByRemoteId(it)
                if (model != null) {
                    clearProxyReferences(model.idInDatabase)
                    adapter.removeItemByRemoteId(it)
                }
            }
        }
    }

    /**
     * Identities that use this key stay in place with sshKeyId nulled, and the key row is removed
     * afterwards.
     */
    private fun deleteSshKey(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().sshKeyDBAdapter
        if (localId != null) {
            clearSshKeyReferences(localId)
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let {
                val model = adapter.getItemByRemoteId(it)
                if (model != null) {
                    clearSshKeyReferences(model.idInDatabase.toLong())
                    adapter.removeItemByRemoteId(it)
                }
            }
        }
    }

    /**
     * Removes every tag_host row for this tag, then the tag itself.
     */
    private fun deleteTag(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().tagDBAdapter
        if (localId != null) {
            clearTagReferences(localId)
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let {
                val model = adapter.getItemByRemoteId(it)
                if (model != null) {
                    clearTagReferences(model.idInDatabase)
                    adapter.removeItemByRemoteId(it)
                }
            }
        }
    }

    /**
     * No dependent rows are cleared for this type, so the remote-id path removes directly without
     * loading the model first; deletePfRule, deleteHostSnippet, deletePortKnocking,
     * deleteKnownHost and deleteHostChain follow the same two-branch shape.
     */
    private fun deleteTagHost(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().tagHostDBAdapter
        if (localId != null) {
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let { adapter.removeItemByRemoteId(it) }
        }
    }

    private fun deletePfRule(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().pfRulesDBAdapter
        if (localId != null) {
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let { adapter.removeItemByRemoteId(it) }
        }
    }

    private fun deleteHostSnippet(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().snippetHostDBAdapter
        if (localId != null) {
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let { adapter.removeItemByRemoteId(it) }
        }
    }

    private fun deletePortKnocking(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().portKnockingDBAdapter
        if (localId != null) {
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let { adapter.removeItemByRemoteId(it) }
        }
    }

    /**
     * Snippet removal first deletes every snippet_host link to the snippet; by remote id, the
     * snippet is loaded so its local id can be used for that cleanup.
     */
    private fun deleteSnippet(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().snippetDBAdapter
        if (localId != null) {
            clearSnippetReferences(localId)
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let {
                val model = adapter.getItemByRemoteId(it)
                if (model != null) {
                    clearSnippetReferences(model.idInDatabase)
                    adapter.removeItemByRemoteId(it)
                }
            }
        }
    }

    private fun deleteKnownHost(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().knownHostsDBAdapter
        if (localId != null) {
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let { adapter.removeItemByRemoteId(it) }
        }
    }

    private fun deleteHostChain(localId: Long?, remoteId: Long?) {
        val adapter = AdapterRegistry.getInstance().chainHostsDBAdapter
        if (localId != null) {
            adapter.removeItemByLocalId(localId)
        } else {
            remoteId?.let { adapter.removeItemByRemoteId(it) }
        }
    }

    ///////////////////////////////////////////////
    // Describes how the object appears to the user
    ///////////////////////////////////////////////

    private fun describeGroup(localId: Long?, remoteId: Long?): String {
        // The local id is tried first, then the remote id; with neither, or when no group is
        // found, the description is an empty string, which is still formatted into the dialog
        // message.
        val adapter = AdapterRegistry.getInstance().groupDBAdapter
        val model = when {
            localId != null -> {
                adapter.getItemByLocalId(localId)
            }
            remoteId != null -> {
                adapter.getItemByRemoteId(remoteId)
            }
            else -> {
                return ""
            }
        }
        return model?.title ?: ""
    }

    /**
     * Describes a config by what uses it: the first related host's address if any host uses it,
     * otherwise the first related group's title, otherwise a fixed "not related" string. For
     * example, with two hosts and one group using the config, only the first host's address goes
     * into the resource string.
     */
    private fun describeSshConfig(localId: Long?, remoteId: Long?): String {
        val hostDBAdapter = AdapterRegistry.getInstance().hostsDBAdapter
        val groupDBAdapter = AdapterRegistry.getInstance().groupDBAdapter
        val hosts = ArrayList<HostDBModel>()
        val groups = ArrayList<GroupDBModel>()
        val withString: String
        when {
            localId != null -> {
                // The local id is put straight into the where clause because ssh_config_id is
                // matched against local ids; the remote-id branch converts to idInDatabase first
                // for the same reason.
                hosts.addAll(hostDBAdapter.getItemList("ssh_config_id = $localId"))
                groups.addAll(groupDBAdapter.getItemList("ssh_config_id = $localId"))
            }
            remoteId != null -> {
                // An unknown remote id leaves both lists empty, so the result falls through to the
                // "not related" string.
                val sshConfigDBAdapter = AdapterRegistry.getInstance().sshConfigDBAdapter
                (sshConfigDBAdapter.getItemByRemoteId(remoteId) as SshRemoteConfigDBModel?)?.let {
                    hosts.addAll(hostDBAdapter.getItemList("ssh_config_id = ${it.getIdInDatabase()}"))
                    groups.addAll(groupDBAdapter.getItemList("ssh_config_id = ${it.getIdInDatabase()}"))
                }
            }
        }
        // Empty lists also cover the case where neither id was given, because the when above has
        // no else branch.
        if (hosts.isEmpty() && groups.isEmpty()) {
            withString = TermiusApplication.getTermiusAppContext().getString(R.string.dialog_merge_issue_ssh_config_not_related)
        } else {
            if (hosts.isNotEmpty()) {
                val hostString = TermiusApplication.getTermiusAppContext().getString(R.string.dialog_merge_issue_ssh_config)
                withString = String.format(hostString, hosts[0].address)
            } else {
                val groupString = TermiusApplication.getTermiusAppContext().getString(R.string.dialog_merge_issue_ssh_config_group)
                withString = String.format(groupString, groups[0].title)
            }
        }
        return withString
    }

    /**
     * Same selection rules as describeSshConfig, applied to telnet_config_id and the telnet string
     * resources.
     */
    private fun describeTelnetConfig(localId: Long?, remoteId: Long?): String {
        val hostDBAdapter = AdapterRegistry.getInstance().hostsDBAdapter
        val groupDBAdapter = AdapterRegistry.getInstance().groupDBAdapter
        val hosts = ArrayList<HostDBModel>()
        val groups = ArrayList<GroupDBModel>()
        val withString: String
        when {
            localId != null -> {
                hosts.addAll(hostDBAdapter.getItemList("telnet_config_id = $localId"))
                groups.addAll(groupDBAdapter.getItemList("telnet_config_id = $localId"))
            }
            remoteId != null -> {
                val telnetConfigDBAdapter = AdapterRegistry.getInstance().telnetConfigDBAdapter
                val telnetConfig: TelnetRemoteConfigDBModel = telnetConfigDBAdapter.getItemByRemoteId(remoteId)
                hosts.addAll(hostDBAdapter.getItemList("telnet_config_id = ${telnetConfig.getIdInDatabase()}"))
                groups.addAll(groupDBAdapter.getItemList("telnet_config_id = ${telnetConfig.getIdInDatabase()}"))
            }
        }
        if (hosts.isEmpty() && groups.isEmpty()) {
            withString = TermiusApplication.getTermiusAppContext().getString(R.string.dialog_merge_issue_telnet_config_not_related)
        } else {
            if (hosts.isNotEmpty()) {
                val hostString = TermiusApplication.getTermiusAppContext().getString(R.string.dialog_merge_issue_telnet_config)
                withString = String.format(hostString, hosts[0].address)
            } else {
                val groupString = TermiusApplication.getTermiusAppContext().getString(R.string.dialog_merge_issue_telnet_config_group)
                withString = String.format(groupString, groups[0].title)
            }
        }
        return withString
    }

    /**
     * A local id yields the label that HostRepository.getHostLabel builds from the application
     * model, while a remote id yields only the stored title. A missing host, or no ids at all,
     * gives an empty string.
     */
    private fun describeHost(localId: Long?, remoteId: Long?): String {
        val adapter = AdapterRegistry.getInstance().hostsDBAdapter
        return when {
            localId != null -> {
                adapter.getApplicationModel(localId)?.let { return HostRepository.getHostLabel(it) } ?: ""
            }
            remoteId != null -> {
                val model = adapter.getItemByRemoteId(remoteId) as HostDBModel?
                return model?.title ?: ""
            }
            else -> {
                return ""
            }
        }
    }

    /**
     * Returns the identity's title when it is set and non-empty, otherwise its username, or an
     * empty string when no identity is found.
     */
    private fun describeIdentity(localId: Long?, remoteId: Long?): String {
        val adapter = AdapterRegistry.getInstance().identityDBAdapter
        val model = when {
            localId != null -> {
                adapter.getItemByLocalId(localId) as IdentityDBModel?
            }
            remoteId != null -> {
                adapter.getItemByRemoteId(remoteId) as IdentityDBModel?
            }
            else -> {
                null
            }
        }
        if (model != null) {
            return withTitleOrUsername(model)
        }
        return ""
    }

    /**
     * An empty title counts as missing: a title of "" falls back to the username, just as a null
     * title does.
     */
    private fun withTitleOrUsername(model: IdentityDBModel): String {
        model.title?.let {
            if (!it.isNullOrEmpty()) {
                return it
            }
        }
        return model.username
    }

    private fun describeProxy(localId: Long?, remoteId: Long?): String {
        val adapter = AdapterRegistry.getInstance().proxyDBAdapter
        val model = when {
            localId != null -> {
                adapter.getItemByLocalId(localId) as ProxyDBModel?
            }
            remoteId != null -> {
                adapter.getItemByRemoteId(remoteId) as ProxyDBModel?
            }
            else -> return ""
        }
        // With a positive port, host and port are joined by a colon; for example, host h with port
        // 22 gives "h:22". A port of 0 or below shows the host alone, and a missing proxy gives an
        // empty string.
        return if (model != null && model.port > 0) {
            model.host + ":" + model.port
        } else {
            if (model != null) model.host else ""
        }
    }

    /**
     * Uses the key's label; a missing key or no ids gives an empty string.
     */
    private fun describeSshKey(localId: Long?, remoteId: Long?): String {
        val adapter = AdapterRegistry.getInstance().sshKeyDBAdapter
        val model = when {
            localId != null -> {
                adapter.getItemByLocalId(localId) as SshKeyDBModel?
            }
            remoteId != null -> {
                adapter.getItemByRemoteId(remoteId) as SshKeyDBModel?
            }
            else -> {
                null
            }
        }
        return model?.label ?: ""
    }

    /**
     * Uses the tag title, with an empty string when nothing matches or no id is given.
     */
    private fun describeTag(localId: Long?, remoteId: Long?): String {
        val adapter = AdapterRegistry.getInstance().tagDBAdapter
        val model = when {
            localId != null -> {
                adapter.getItemByLocalId(localId) as TagDBModel?
            }
            remoteId != null -> {
                adapter.getItemByRemoteId(remoteId) as TagDBModel?
            }
            else -> {
                return ""
            }
        }
        return model?.title ?: ""
    }

    /**
     * The link row stores only local tag and host ids, so both are looked up to format the host
     * address and tag title into the resource string. If the link, the tag or the host is missing,
     * the result is empty.
     */
    private fun describeTagHost(localId: Long?, remoteId: Long?): String {
        val tagHostDBAdapter = AdapterRegistry.getInstance().tagHostDBAdapter
        val tagDBAdapter = AdapterRegistry.getInstance().tagDBAdapter
        val hostDBAdapter = AdapterRegistry.getInstance().hostsDBAdapter
        val model = when {
            localId != null -> {
                tagHostDBAdapter.getItemByLocalId(localId) as TagHostDBModel?
            }
            remoteId != null -> {
                tagHostDBAdapter.getItemByRemoteId(remoteId) as TagHostDBModel?
            }
            else -> {
                return ""
            }
        }
        model?.let {
            val tag = tagDBAdapter.getItemByLocalId(it.tagId) as TagDBModel?
            val host = hostDBAdapter.getItemByLocalId(it.hostId) as HostDBModel?
            return if (tag != null && host != null) {
                // Locale.ENGLISH fixes how the format arguments are rendered regardless of the
                // device locale.
                return String.format(
                    Locale.ENGLISH,
                    TermiusApplication.getTermiusAppContext()
                        .resources.getString(R.string.dialog_merge_issue_tag_host),
                    host.address,
                    tag.title
                )
            } else {
                return ""
            }
        } ?: return ""
    }

    /**
     * Formats the rule's host, local port and remote port, in that order, into the pfrule resource
     * string; a missing rule gives an empty string.
     */
    private fun describePfRule(localId: Long?, remoteId: Long?): String {
        val adapter = AdapterRegistry.getInstance().pfRulesDBAdapter
        val model = when {
            localId != null -> {
                adapter.getItemByLocalId(localId) as RuleDBModel?
            }
            remoteId != null -> {
                adapter.getItemByRemoteId(remoteId) as RuleDBModel?
            }
            else -> {
                return ""
            }
        }
        return if (model != null) {
            String.format(
                Locale.ENGLISH,
                TermiusApplication.getTermiusAppContext()
                    .resources.getString(R.string.dialog_merge_issue_pfrule),
                model.host, model.localPort, model.remotePort
            )
        } else {
            ""
        }
    }

    /**
     * Unlike the types above, this never returns an empty string. With both linked rows found, it
     * names the host address and snippet title; with either one missing, it falls back to the raw
     * host and snippet ids; with no link row, it reports the ids it was given.
     */
    private fun describeHostSnippet(localId: Long?, remoteId: Long?): String {
        val snippetHostDBAdapter = AdapterRegistry.getInstance().snippetHostDBAdapter
        val hostDBAdapter = AdapterRegistry.getInstance().hostsDBAdapter
        val snippetDBAdapter = AdapterRegistry.getInstance().snippetDBAdapter
        val model = when {
            localId != null -> {
                snippetHostDBAdapter.getItemByLocalId(localId) as SnippetHostDBModel?
            }
            remoteId != null -> {
                snippetHostDBAdapter.getItemByRemoteId(remoteId) as SnippetHostDBModel?
            }
            else -> {
                null
            }
        }
        return if (model != null) {
            val host = hostDBAdapter.getItemByLocalId(model.hostId) as HostDBModel?
            val snippet = snippetDBAdapter.getItemByLocalId(model.snippetId) as SnippetDBModel?
            if (host != null && snippet != null) {
                "Host'n'Snippet bulk model with ${host.address} host and ${snippet.title} snippet"
            } else {
                "Host'n'Snippet bulk model with ${model.hostId} host and ${model.snippetId} snippet"
            }
        } else {
            // A missing link row is recorded as a non-fatal exception so the case shows up in
            // crash reports, while the dialog still gets text to display.
            Crashlytics.logException(java.lang.IllegalArgumentException("MergeIssueDialog hostsnippet_set SnippetHostDBModel is null"))
            "Host'n'Snippet bulk model with localId = $localId; remoteId = $remoteId"
        }
    }

    /**
     * Shows the port knocking title, or the given ids when no row is found, logging that case as
     * non-fatal.
     */
    private fun describePortKnocking(localId: Long?, remoteId: Long?): String {
        val adapter = AdapterRegistry.getInstance().portKnockingDBAdapter
        val model = when {
            localId != null -> {
                adapter.getItemByLocalId(localId) as PortKnockingDBModel?
            }
            remoteId != null -> {
                adapter.getItemByRemoteId(remoteId) as PortKnockingDBModel?
            }
            else -> {
                null
            }
        }
        return if (model != null) {
            "Port knocking model ${model.title}"
        } else {
            Crashlytics.logException(java.lang.IllegalArgumentException("MergeIssueDialog portknocking_set PortKnockingDBModel is null"))
            "Port knocking model with localId = $localId; remoteId = $remoteId"
        }
    }

    /**
     * Same fallback scheme as describePortKnocking, using the snippet title.
     */
    private fun describeSnippet(localId: Long?, remoteId: Long?): String {
        val adapter = AdapterRegistry.getInstance().snippetDBAdapter
        val model = when {
            localId != null -> {
                adapter.getItemByLocalId(localId) as SnippetDBModel?
            }
            remoteId != null -> {
                adapter.getItemByRemoteId(remoteId) as SnippetDBModel?
            }
            else -> {
                null
            }
        }
        return if (model != null) {
            "Snippet model ${model.title}"
        } else {
            Crashlytics.logException(java.lang.IllegalArgumentException("MergeIssueDialog snippet_set SnippetDBModel is null"))
            "Snippet model with localId = $localId; remoteId = $remoteId"
        }
    }

    /**
     * The description puts the hostname and the public key on separate lines; an unknown row falls
     * back to the ids and is logged.
     */
    private fun describeKnownHost(localId: Long?, remoteId: Long?): String {
        val adapter = AdapterRegistry.getInstance().knownHostsDBAdapter
        val model = when {
            localId != null -> {
                adapter.getItemByLocalId(localId) as KnownHostsDBModel?
            }
            remoteId != null -> {
                adapter.getItemByRemoteId(remoteId) as KnownHostsDBModel?
            }
            else -> {
                null
            }
        }
        return if (model != null) {
            "Known host ${model.hostname}\n${model.publicKey}"
        } else {
            Crashlytics.logException(java.lang.IllegalArgumentException("MergeIssueDialog knownhost_set KnownHostDBModel is null"))
            "Known host model with localId = $localId; remoteId = $remoteId"
        }
    }

    /**
     * Shows the chainigHosts value of the chain row, with the same id fallback and non-fatal log
     * when the row is missing.
     */
    private fun describeHostChain(localId: Long?, remoteId: Long?): String {
        val adapter = AdapterRegistry.getInstance().chainHostsDBAdapter
        val model = when {
            localId != null -> {
                adapter.getItemByLocalId(localId) as ChainHostsDBModel?
            }
            remoteId != null -> {
                adapter.getItemByRemoteId(remoteId) as ChainHostsDBModel?
            }
            else -> {
                null
            }
        }
        return if (model != null) {
            "Host chain ${model.chainigHosts}"
        } else {
            Crashlytics.logException(java.lang.IllegalArgumentException("MergeIssueDialog hostchain_set ChainHostsDBModel is null"))
            "Host chain model with localId = $localId; remoteId = $remoteId"
        }
    }

    /**
     * The sync starts whether or not anything was deleted, so an unknown type still leads to a
     * full sync after the failure is logged.
     */
    private fun resolveAndSync(request: BulkBadRequest) {
        if (resolver != null) {
            resolver!!.invoke(request.localId, request.remoteId)
        } else {
            // The objectType is serialized with Gson only to include it in the logged message.
            val objectType = Gson().toJson(request.objectType)
            Crashlytics.logException(java.lang.IllegalStateException("Cannot handle merge issue by error: ${request.errorMessage}; {$objectType}"))
        }
        syncServiceHelper.startFullSync()
    }

    /**
     * Must run before resolveAndSync, because it is the only place that sets resolver. Matching
     * uses String.equals, so it is exact and case-sensitive; for example, "Host_set" reaches the
     * else branch. An unknown type clears resolver, logs the type, and returns plain text naming
     * it and both ids.
     */
    private fun resolveByType(type: String, localId: Long?, remoteId: Long?): String {
        when {
            type.equals(MergeObjectType.Group.value) -> {
                resolver = { a, b -> deleteGroup(a, b) }
                return describeGroup(localId, remoteId)
            }
            type.equals(MergeObjectType.Host.value) -> {
                resolver = { a, b -> deleteHost(a, b) }
                return describeHost(localId, remoteId)
            }
            type.equals(MergeObjectType.SshConfig.value) -> {
                resolver = { a, b -> deleteSshConfig(a, b) }
                return describeSshConfig(localId, remoteId)
            }
            type.equals(MergeObjectType.TelnetConfig.value) -> {
                resolver = { a, b -> deleteTelnetConfig(a, b) }
                return describeTelnetConfig(localId, remoteId)
            }
            type.equals(MergeObjectType.Proxy.value) -> {
                resolver = { a, b -> deleteProxy(a, b) }
                return describeProxy(localId, remoteId)
            }
            type.equals(MergeObjectType.Identity.value) -> {
                resolver = { a, b -> deleteIdentity(a, b) }
                return describeIdentity(localId, remoteId)
            }
            type.equals(MergeObjectType.SshKey.value) -> {
                resolver = { a, b -> deleteSshKey(a, b) }
                return describeSshKey(localId, remoteId)
            }
            type.equals(MergeObjectType.Tag.value) -> {
                resolver = { a, b -> deleteTag(a, b) }
                return describeTag(localId, remoteId)
            }
            type.equals(MergeObjectType.TagHost.value) -> {
                resolver = { a, b -> deleteTagHost(a, b) }
                return describeTagHost(localId, remoteId)
            }
            type.equals(MergeObjectType.PfRule.value) -> {
                resolver = { a, b -> deletePfRule(a, b) }
                return describePfRule(localId, remoteId)
            }
            type.equals(MergeObjectType.HostSnippet.value) -> {
                resolver = { a, b -> deleteHostSnippet(a, b) }
                return describeHostSnippet(localId, remoteId)
            }
            type.equals(MergeObjectType.PortKnocking.value) -> {
                resolver = { a, b -> deletePortKnocking(a, b) }
                return describePortKnocking(localId, remoteId)
            }
            type.equals(MergeObjectType.Snippet.value) -> {
                resolver = { a, b -> deleteSnippet(a, b) }
                return describeSnippet(localId, remoteId)
            }
            type.equals(MergeObjectType.KnownHost.value) -> {
                resolver = { a, b -> deleteKnownHost(a, b) }
                return describeKnownHost(localId, remoteId)
            }
            type.equals(MergeObjectType.HostChain.value) -> {
                resolver = { a, b -> deleteHostChain(a, b) }
                return describeHostChain(localId, remoteId)
            }
            else -> {
                // Resetting to null keeps a resolver left over from an earlier request from being
                // run against this request's ids.
                resolver = null
                Crashlytics.logException(java.lang.IllegalArgumentException("MergeIssueResolver cannot handle $type object" +
                        " hasLocalId=${localId != null}; hasRemoteId=${remoteId != null}"))
                return "Cannot handle $type object with local id = $localId; remote id = $remoteId"
            }
        }
    }

    /**
     * Returns the text before the first underscore, or the whole string when there is none:
     * "host_set" gives "host", and "a_b_c" gives "a".
     */
    private fun firstSegment(s: String) = if (s.contains("_")) s.split("_")[0] else s

    ///////////////////////////////////////////////////////////////////////////
    // Clearing referential integrity
    // example: before deleting host, need to clear tag_host, snippet_host tables.
    ///////////////////////////////////////////////////////////////////////////

    private fun clearSshKeyReferences(sshKeyId: Long) {
        // Identities that reference the key are loaded, given a null sshKeyId, and saved back one
        // at a time by their local id.
        val identityDBAdapter = AdapterRegistry.getInstance().identityDBAdapter
        //cleanup identity
        identityDBAdapter.getItemList("ssh_key_id = $sshKeyId").forEach {
            it.sshKeyId = null
            identityDBAdapter.editByLocalId(it.idInDatabase, it)
        }
    }

    /**
     * Each of the three tables is queried by identity_id, and every matching row is saved with
     * identityId nulled, so the rows survive without the identity.
     */
    private fun clearIdentityReferences(identityId: Long) {
        val sshConfigDBAdapter = AdapterRegistry.getInstance().sshConfigDBAdapter
        val telnetConfigDBAdapter = AdapterRegistry.getInstance().telnetConfigDBAdapter
        val proxyCommandDBAdapter = AdapterRegistry.getInstance().proxyDBAdapter
        //cleanup sshconfig_set, telnetconfig_set & proxycommand_set
        sshConfigDBAdapter.getItemList("identity_id = $identityId").forEach {
            it.identityId = null
            sshConfigDBAdapter.editByLocalId(it.idInDatabase, it)
        }
        telnetConfigDBAdapter.getItemList("identity_id = $identityId").forEach {
            it.identityId = null
            telnetConfigDBAdapter.editByLocalId(it.idInDatabase, it)
        }
        proxyCommandDBAdapter.getItemList("identity_id = $identityId").forEach {
            it.identityId = null
            proxyCommandDBAdapter.editByLocalId(it.idInDatabase, it)
        }
    }

    /**
     * Each SSH config matched by proxy_id is saved back with proxyId set to null.
     */
    private fun clearProxyReferences(proxyId: Long) {
        val sshConfigDBAdapter = AdapterRegistry.getInstance().sshConfigDBAdapter
        //cleanup sshconfig_set
        sshConfigDBAdapter.getItemList("proxy_id = $proxyId").forEach {
            it.proxyId = null
            sshConfigDBAdapter.editByLocalId(it.idInDatabase, it)
        }
    }

    /**
     * Link rows are removed one at a time by local id rather than with a single where-clause
     * delete.
     */
    private fun clearTagReferences(tagId: Long) {
        val tagHostDBAdapter = AdapterRegistry.getInstance().tagHostDBAdapter
        //cleanup tag_host table
        tagHostDBAdapter.getItemList("tag_id = $tagId").forEach {
            tagHostDBAdapter.removeItemByLocalId(it.idInDatabase)
        }
    }

    /**
     * Unlike the other cleanups, rows here are removed with one where-clause call per table
     * instead of a per-row loop.
     */
    private fun clearHostReferences(hostId: Long) {
        val tagHostDBAdapter = AdapterRegistry.getInstance().tagHostDBAdapter
        val snippetHostDBAdapter = AdapterRegistry.getInstance().snippetHostDBAdapter
        //cleanup tag_host & snippet_host tables
        tagHostDBAdapter.remove("host_id == $hostId")
        snippetHostDBAdapter.remove("host_id == $hostId")
    }

    /**
     * Removes every snippet_host link for the snippet, one row at a time.
     */
    private fun clearSnippetReferences(snippetId: Long) {
        val snippetHostDBAdapter = AdapterRegistry.getInstance().snippetHostDBAdapter
        //cleanup snippet_host table
        snippetHostDBAdapter.getItemList("snippet_id = $snippetId").forEach {
            snippetHostDBAdapter.removeItemByLocalId(it.idInDatabase)
        }
    }

    /**
     * Matching hosts and groups are gathered first, then each is saved with telnetConfigId null,
     * which detaches them from the config without deleting them.
     */
    private fun clearTelnetConfigReferences(telnetConfigId: Long) {
        val hostDBAdapter = AdapterRegistry.getInstance().hostsDBAdapter
        val groupsDBAdapter = AdapterRegistry.getInstance().groupDBAdapter
        //cleanup group_set & host_set table (NULL FK)
        val hosts = ArrayList<HostDBModel>()
        hosts.addAll(hostDBAdapter.getItemList("telnet_config_id = $telnetConfigId"))
        val groups = ArrayList<GroupDBModel>()
        groups.addAll(groupsDBAdapter.getItemList("telnet_config_id = $telnetConfigId"))

        hosts.forEach {
            it.telnetConfigId = null
            hostDBAdapter.editByLocalId(it.idInDatabase, it)
        }
        groups.forEach {
            it.telnetConfigId = null
            groupsDBAdapter.editByLocalId(it.idInDatabase, it)
        }
    }

    /**
     * Same as clearTelnetConfigReferences, but for ssh_config_id.
     */
    private fun clearSshConfigReferences(sshConfigId: Long) {
        val hostDBAdapter = AdapterRegistry.getInstance().hostsDBAdapter
        val groupsDBAdapter = AdapterRegistry.getInstance().groupDBAdapter
        //cleanup group_set & host_set table (NULL FK)
        val hosts = ArrayList<HostDBModel>()
        hosts.addAll(hostDBAdapter.getItemList("ssh_config_id = $sshConfigId"))
        val groups = ArrayList<GroupDBModel>()
        groups.addAll(groupsDBAdapter.getItemList("ssh_config_id = $sshConfigId"))

        hosts.forEach {
            it.sshConfigId = null
            hostDBAdapter.editByLocalId(it.idInDatabase, it)
        }
        groups.forEach {
            it.sshConfigId = null
            groupsDBAdapter.editByLocalId(it.idInDatabase, it)
        }
    }

    /**
     * Hosts inside the group lose their groupId and child groups lose their parentGroupId; they
     * are kept rather than deleted along with the group.
     */
    private fun clearGroupReferences(groupId: Long) {
        val hostDBAdapter = AdapterRegistry.getInstance().hostsDBAdapter
        val groupsDBAdapter = AdapterRegistry.getInstance().groupDBAdapter

        //cleanup group_set & host_set table (NULL FK)
        hostDBAdapter.getItemsListByGroupId(groupId).forEach {
            it.groupId = null
            hostDBAdapter.editByLocalId(it.idInDatabase, it)
        }
        groupsDBAdapter.getItemsListByGroupId(groupId).forEach {
            it.parentGroupId = null
            groupsDBAdapter.editByLocalId(it.idInDatabase, it)
        }
    }

    /*
     * Shows an alert dialog describing the conflicting object and offers to resolve it.
     */
    fun show(context: Context, request: BulkBadRequest?, syncServiceHelper: SyncServiceHelper) {
        // A call made while a dialog from this instance is open is ignored, not queued.
        if (dialogShowing) return
        // localId, remoteId and errorMessage must all be present; otherwise nothing is shown and
        // no state changes.
        if (request != null && request.localId != null && request.remoteId != null && request.errorMessage != null) {
            // Stored before any button can be pressed, because resolveAndSync reads it.
            this.syncServiceHelper = syncServiceHelper
            val builder = AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_title_merge_issue)
                    .setIcon(android.R.drawable.ic_dialog_alert)

            // Besides returning the description, this call sets resolver, so it has to happen
            // before the positive button can run.
            val atString = resolveByType(request.objectType, request.localId, request.remoteId)
            // The resource string receives the short type name and the description as its two
            // arguments; Html.fromHtml then renders any markup in the result.
            val formatMessage = String.format(context.getString(R.string.dialog_message_merge_issue), firstSegment(request.objectType), atString)
            builder
                    .setMessage(Html.fromHtml(formatMessage))
                    .setPositiveButton(R.string.dialog_positive_merge_issue) { dialog, _ ->
                        dialog.cancel()
                        // The dialog is cancelled first, which also dismisses it and resets
                        // dialogShowing through the dismiss listener, before the deletion and sync
                        // run.
                        resolveAndSync(request)
                    }
                    .setNegativeButton(R.string.cancel, CancelClickListener)
                    .setOnDismissListener { dialogShowing = false }
                    .show()
            // Set after show(); the flag covers the window until either button, or any other
            // dismissal, fires the dismiss listener.
            dialogShowing = true
        }
    }

    /**
     * Stateless, so one shared object serves every dialog; cancelling also dismisses, so the
     * dismiss listener still clears dialogShowing.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            dialog.cancel()
        }
    }
}
