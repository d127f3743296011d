/*
 * Gson fills these four fields from snake_case JSON keys. The "login" key lands in githubLogin,
 * and both dates stay as unparsed strings.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

data class StudentResponse(@SerializedName("is_active") val isActive: Boolean,
                           @SerializedName("valid_until") val validUntil: String,
                           @SerializedName("created_at") val createdAt: String,
                           @SerializedName("login") val githubLogin: String)
