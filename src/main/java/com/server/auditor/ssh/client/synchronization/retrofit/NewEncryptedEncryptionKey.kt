/*
 * Pairs an encrypted key with its encrypted_for string; unlike EncryptedEncryptionKey, neither
 * field has a default.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class NewEncryptedEncryptionKey(
    @SerializedName("encrypted_for") val encryptedFor: String,
    @SerializedName("encrypted_key") val encryptedKey: String
)
