/*
 * Saves an ApiKey as four separate byte entries in a SecureStorage and rebuilds it from them.
 * Saving null deletes the same four entries, and loading returns an ApiKey only when all four come
 * back non-empty.
 */
package com.server.auditor.ssh.client.keystorage2

import com.server.auditor.ssh.client.crypto.keystore.SecureStorage
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey

internal object ApiKeyStorage {

    /**
     * Each field's string bytes go under a fixed key of its own, so a null argument that clears
     * those keys makes a later loadApiKey return null.
     */
    fun saveApiKey(keyValueStorage: SecureStorage, key: ApiKey?) {
        if (key != null) {
            keyValueStorage.put(
                "617F4517C15396FE3F357A60D6F2D2BC02",
                key.key.toByteArray()
            )
            keyValueStorage.put(
                "61962ECF020694C360CC958B",
                key.username.toByteArray()
            )
            keyValueStorage.put("61BF5508CECAF1E9", key.base64Salt.toByteArray())
            keyValueStorage.put(
                "614A3BA3F6A420308531CD10C4",
                key.base64HMacSalt.toByteArray()
            )
        } else {
            keyValueStorage.remove("617F4517C15396FE3F357A60D6F2D2BC02")
            keyValueStorage.remove("61962ECF020694C360CC958B")
            keyValueStorage.remove("61BF5508CECAF1E9")
            keyValueStorage.remove("614A3BA3F6A420308531CD10C4")
        }
    }

    fun loadApiKey(keyValueStorage: SecureStorage): ApiKey? {
        // A missing entry defaults to an empty array, which becomes an empty string, so absent and
        // empty values count the same.
        val apiKeyValue = String(keyValueStorage.get("617F4517C15396FE3F357A60D6F2D2BC02", ByteArray(0)))
        val apiKeyUsername = String(keyValueStorage.get("61962ECF020694C360CC958B", ByteArray(0)))
        val apiKeySalt = String(keyValueStorage.get("61BF5508CECAF1E9", ByteArray(0)))
        val apiKeyHmacSalt = String(keyValueStorage.get("614A3BA3F6A420308531CD10C4", ByteArray(0)))
        val isApiKeyDataEmpty = apiKeyValue.isEmpty() ||
                apiKeyUsername.isEmpty() ||
                apiKeySalt.isEmpty() ||
                apiKeyHmacSalt.isEmpty()
        return if (!isApiKeyDataEmpty) {
            // The constructor takes the username first, then the key value, so its argument order
            // differs from the first two put calls in saveApiKey.
            ApiKey(apiKeyUsername, apiKeyValue, apiKeySalt, apiKeyHmacSalt)
        } else {
            null
        }
    }
}
