/*
 * JSON model of an encryption key encrypted with a given public key, with an optional numeric
 * original_key and an empty default ciphertext.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class EncryptedEncryptionKey(
    @SerializedName("original_key") val originalKey: Long? = null,
    @SerializedName("encrypted_key") val encryptedKey: String = "",
    @SerializedName("encrypted_with") val encryptedWith: EncryptedWith
)
