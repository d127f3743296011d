/*
 * Runs host save, update and group-move work on a background coroutine and reports each result
 * through callbacks on the main thread. Every function launches in its own new scope on
 * Dispatchers.Default with a SupervisorJob, so the returned Job is the only handle for cancelling
 * it. Any Throwable thrown inside is caught and passed to onFail on Dispatchers.Main.
 */
@file:JvmName("HostManagerAsyncWrapperKt")

package com.server.auditor.ssh.client.utils.connection

import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.database.models.TagDBModel
import com.server.auditor.ssh.client.models.ChainingHost
import com.server.auditor.ssh.client.models.Host

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun HostRepository.addHost(
    host: Host,
    chainingHost: ChainingHost,
    tags: List<TagDBModel>,
    onSuccess: IdCallback,
    onFail: ErrorCallback
) = CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
    try {
        // The id from saveHost goes through toLong before reaching onIdAvailable.
        val id = this@addHost.saveHost(host, chainingHost, tags)
        withContext(Dispatchers.Main) {
            onSuccess.onIdAvailable(id.toLong())
        }
    } catch (throwable: Throwable) {
        withContext(Dispatchers.Main) {
            onFail.onError(throwable)
        }
    }
}

fun HostRepository.updateHost(
    id: Long,
    host: Host,
    chainingHost: ChainingHost,
    tags: List<TagDBModel>,
    onSuccess: IdCallback,
    onFail: ErrorCallback
) = CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
    try {
        // A false result becomes an IllegalStateException for onFail, and no sync is started.
        if (this@updateHost.updateHost(id, host, chainingHost, tags)) {
            // The full sync starts on the background thread before the success callback runs.
            AdapterRegistry.getInstance().syncServiceHelper.startFullSync()
            withContext(Dispatchers.Main) {
                onSuccess.onIdAvailable(id)
            }
        } else {
            withContext(Dispatchers.Main) {
                onFail.onError(IllegalStateException("Update host error."))
            }
        }
    } catch (throwable: Throwable) {
        withContext(Dispatchers.Main) {
            onFail.onError(throwable)
        }
    }
}

fun HostRepository.moveToGroup(
    hostRepository: HostsDBAdapter,
    chainHostRepository: ChainHostsDBAdapter,
    tagsDBAdapter: TagDBAdapter,
    tagHostDBAdapter: TagHostDBAdapter,
    ids: Array<Long>,
    newGroup: GroupDBModel?,
    onSuccess: SuccessCallback,
    onFail: ErrorCallback
) = CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
    try {
        for (id in ids) {
            // An id with no stored model is skipped silently rather than failing the batch.
            val hostModel = hostRepository.getApplicationModel(id) ?: continue
            // All non-deleted tag links are loaded again for every id and filtered in memory.
            val hostTags = tagHostDBAdapter.itemListWhichNotDeleted
                .filter { it.hostId == id }

            val tags = hostTags
                .mapNotNull {
                    // Tag links whose tag is not found locally are dropped.
                    tagsDBAdapter.getItemByLocalId(it.tagId)
                }
            hostModel.group = newGroup

            // When sshProperties is null, no lookup runs and null is passed as the chaining host.
            val chainItemByConfigId = hostModel.sshProperties?.let {
                chainHostRepository.getChainHostAppModelByConfigId(it.dbId)
            }

            // The boolean result is not checked, so the loop goes on to the next id either way.
            this@moveToGroup.updateHost(id, hostModel, chainItemByConfigId, tags)
        }
        // One sync covers the whole batch; it still runs, followed by onSuccess, when ids is
        // empty.
        AdapterRegistry.getInstance().syncServiceHelper.startFullSync()
        withContext(Dispatchers.Main) {
            onSuccess.onSuccess()
        }
    } catch (throwable: Throwable) {
        withContext(Dispatchers.Main) {
            onFail.onError(throwable)
        }
    }
}
