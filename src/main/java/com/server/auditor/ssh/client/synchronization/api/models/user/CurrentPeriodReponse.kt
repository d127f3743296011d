package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

/**
 * The paid period the server reports for an account or subscription, as raw date strings.
 */
data class CurrentPeriodReponse(@SerializedName("from") val from: String?,
                                @SerializedName("until") val until: String?)
