/*
 * Names the public key an EncryptedEncryptionKey was encrypted with, serialized as public_key.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class EncryptedWith(
    @SerializedName("public_key") val publicKey: String
)
