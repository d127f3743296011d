/*
 * JSON model of a key set: an encrypted private key, an encrypted personal key and a public key;
 * created_at and id default to null, so callers may leave them out when building it.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class EncryptedPersonalKeySet(
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("encrypted_private_key") val encryptedPrivateKey: String,
    @SerializedName("encrypted_personal_key") val encryptedPersonalKey: String,
    @SerializedName("public_key") val publicKey: String,
    val id: Long? = null,
)
