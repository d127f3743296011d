/*
 * Body holding only an encrypted private key, serialized as encrypted_private_key.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class EncryptedPersonalKeySetRequest(
    @SerializedName("encrypted_private_key") val encryptedPrivateKey: String
)
