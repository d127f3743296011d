/*
 * Paging metadata for a list: counts, offset and limit default to zero, and previous and next
 * default to null.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class PagingMeta(
    @SerializedName("total_count") val totalCount: Int = 0,
    val previous: String? = null,
    val offset: Int = 0,
    val next: String? = null,
    val limit: Int = 0
)
