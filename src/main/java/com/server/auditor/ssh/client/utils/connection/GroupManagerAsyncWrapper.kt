/*
 * Runs group database work on the IO dispatcher with coroutines and reports back through callbacks
 * on the main dispatcher. Each function starts its own scope with a SupervisorJob, so only
 * saveGroupAsync hands the caller a Job it can cancel. findAndFixCycles uses the recursive
 * descendant check to keep a parent change from making a group its own ancestor.
 */
package com.server.auditor.ssh.client.utils.connection

import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter
import com.server.auditor.ssh.client.database.models.GroupDBModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Searches the nested groups of the given group, at any depth, for the given id.
private fun GroupDBAdapter.isDescendantGroup(group: GroupDBModel, potentialParentId: Long): Boolean {
    val children = getItemsListByGroupId(group.idInDatabase)
    for (child in children) {
        if (child.idInDatabase == potentialParentId || isDescendantGroup(child, potentialParentId)) {
            return true
        }
    }
    return false
}

internal fun GroupActions.saveGroupAsync(
    group: GroupDBModel,
    onSuccess: () -> Unit,
    onFail: (Throwable) -> Unit
): Job {
    // onSuccess and onGroupChanged are inside the try, so an exception they throw also reaches
    // onFail.
    return CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
        try {
            withContext(Dispatchers.IO) {
                saveGroup(group)
            }
            onSuccess()
            onGroupChanged(group.parentGroupId)
        } catch (throwable: Throwable) {
            onFail(throwable)
        }
    }
}

internal fun checkRepeating(
    group: GroupDBModel,
    onResult: (Boolean) -> Unit
) {
    CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
        val result = withContext(Dispatchers.IO) {
            AdapterRegistry.getInstance().groupDBAdapter.checkOnRepeatInNotDeletedItems(group)
        }
        onResult(result)
    }
}

internal fun findAndFixCycles(
    groupDBAdapter: GroupDBAdapter,
    group: GroupDBModel,
    callback: () -> Unit
) {
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
        val parent = group.parentGroupDBModel
        // A group chosen as its own parent is skipped and keeps its current parentGroupId.
        if (parent != null && parent.idInDatabase != group.idInDatabase) {
            // The new parent lies inside this group: lift the nested groups up to the group's current parent
            if (groupDBAdapter.isDescendantGroup(group, parent.idInDatabase)) {
                // Only direct children move up. Example: R→A→B→C with C chosen as A's new parent:
                // B is moved under R, then A goes under C, giving R→B→C→A.
                val subgroups = groupDBAdapter.getItemsListByGroupId(group.idInDatabase)
                for (subgroup in subgroups) {
                    subgroup.parentGroupId = group.parentGroupId
                    AdapterRegistry.getInstance().groupApiAdapter.putItem(subgroup)
                }
            }
            // Only the in-memory model is changed here, and callback runs after it.
            group.parentGroupId = parent.idInDatabase
        }
        withContext(Dispatchers.Main) {
            callback()
        }
    }
}

internal fun GroupDBAdapter.requestGroupByLocalId(
    groupLocalId: Long,
    callback: GroupCallback
) {
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
        try {
            val group = getItemByLocalId(groupLocalId)
            withContext(Dispatchers.Main) {
                callback.onGroupReady(group)
            }
        } catch (throwable: Throwable) {
            withContext(Dispatchers.Main) {
                callback.onGroupReady(null)
            }
        }
    }
}
