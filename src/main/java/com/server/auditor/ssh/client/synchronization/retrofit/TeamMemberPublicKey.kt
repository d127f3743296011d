/*
 * Gson maps the JSON keys public_key and has_team_key onto these fields, while user keeps its own
 * name.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class TeamMemberPublicKey(@field:SerializedName("public_key") val publicKey: String?,
                               @field:SerializedName("has_team_key") val hasTeamKey: Boolean,
                               val user: String)
