/*
 * Gson maps the "encryption_schema" key of a feature toggles reply onto encryptionSchema.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

data class FeatureTogglesResponse(
        @SerializedName("encryption_schema") val encryptionSchema: String
)
