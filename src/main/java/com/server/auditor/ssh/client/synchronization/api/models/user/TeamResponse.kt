/*
 * Gson maps a team reply's snake_case keys onto these fields: the owner and owner_name strings,
 * the is_owner flag, the members_count and slots_count integers, and the name.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

data class TeamResponse(
        @SerializedName("owner") val owner: String,
        @SerializedName("owner_name") val ownerName: String,
        @SerializedName("is_owner") val isOwner: Boolean,
        @SerializedName("members_count") val membersCount: Int,
        @SerializedName("slots_count") val slotsCount: Int,
        @SerializedName("name") val name: String
)
