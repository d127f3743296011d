/*
 * Gson maps a subscription reply onto these fields. Every timestamp, including the server's "now",
 * stays an unparsed string, and the "current_period" object is nested in a CurrentPeriodReponse.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this class reflectively and does not check Kotlin's non-null types, so a key missing
 * from the JSON can still leave a field null.
 */
data class SubscriptionResponse(@SerializedName("valid_until") val validUntil: String,
                                @SerializedName("created_at") val createdAt: String,
                                @SerializedName("updated_at") val updatedAt: String,
                                @SerializedName("now") val now: String,
                                @SerializedName("platform") val platform: String,
                                @SerializedName("verbose_plan_name") val verbosePlanName: String,
                                @SerializedName("refunded") val refunded: Boolean,
                                @SerializedName("auto_renew") val autoRenew: Boolean,
                                @SerializedName("revokable") val revokable: Boolean,
                                @SerializedName("cancelable") val cancelable: Boolean,
                                @SerializedName("current_period") val currentPeriod: CurrentPeriodReponse)
