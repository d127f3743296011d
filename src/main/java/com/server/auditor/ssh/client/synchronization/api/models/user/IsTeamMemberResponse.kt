/*
 * Carries one Boolean that Gson reads from the "is_team_member" JSON key.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

data class IsTeamMemberResponse(
        @SerializedName("is_team_member") val isTeamMember: Boolean
)
