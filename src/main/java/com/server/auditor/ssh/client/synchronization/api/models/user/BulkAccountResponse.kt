/*
 * Reads the account endpoint's JSON into Kotlin data classes: BulkAccountResponse wraps an
 * AccountResponse with optional subscription, team, trial and student parts. Gson fills them by
 * reflection and does not check Kotlin nullability. So a key the server leaves out becomes null or
 * false, even for a property typed as non-null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

/**
 * The account endpoint's answer: the account itself and, when present, its subscription, team,
 * trial and student plan.
 */
data class BulkAccountResponse(@SerializedName("account") val account: AccountResponse?,
                               @SerializedName("subscription") val subscription: SubscriptionResponse?,
                               @SerializedName("team") val team: TeamResponse?,
                               @SerializedName("trial") val trial: TrialResponse?,
                               @SerializedName("student") val student: StudentResponse?)

/**
 * now and current_period hold the raw strings as sent; nothing here parses them into dates.
 */
data class AccountResponse(@SerializedName("user_id") val userId: Int?,
                           @SerializedName("plan_type") val planType: String?,
                           @SerializedName("user_type") val userType: String,
                           @SerializedName("pro_mode") val proMode: Boolean,
                           @SerializedName("is_email_confirmed") val isEmailConfirmed: Boolean,
                           @SerializedName("two_factor_auth") val twoFactorAuth: Boolean,
                           @SerializedName("now") val now: String?,
                           @SerializedName("current_period") val currentPeriod: CurrentPeriodReponse?,
                           @SerializedName("feature_toggles") val featureToggles: FeatureTogglesResponse)
