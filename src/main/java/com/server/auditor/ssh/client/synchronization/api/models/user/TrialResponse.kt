/*
 * Gson reads a trial reply's is_active flag and its valid_until and created_at dates, which stay
 * unparsed strings.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

data class TrialResponse(@SerializedName("is_active") val isActive: Boolean,
                         @SerializedName("valid_until") val validUntil: String,
                         @SerializedName("created_at") val createdAt: String)
