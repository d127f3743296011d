/*
 * Rewrites each String entry of the encryption repository under a new key, the hex of
 * CryptoHelper.digest over the old key's bytes, and removes the old key. Non-String values stay
 * untouched, and all edits land in one apply.
 */
package com.server.auditor.ssh.client.keystorage2

import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.crypto.CryptoHelper
import java.security.KeyStore

class EmulatorListener : PreferencesMigration {

    override fun migrate(store: KeyStore?, encryptionKeyValueRepository: AppPreferences, mainKeyValueRepository: AppPreferences) {
        val editor = encryptionKeyValueRepository.edit()

        val map = encryptionKeyValueRepository.all
        map.entries.forEach {
            val value = it.value
            if (value is String) {
                val hash = CryptoHelper.bytesToHex(CryptoHelper.digest(it.key.toByteArray()));

                editor.putString(hash, value)
                editor.remove(it.key)
            }
        }

        editor.apply()
    }
}
