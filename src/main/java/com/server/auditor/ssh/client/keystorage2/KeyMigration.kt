package com.server.auditor.ssh.client.keystorage2

import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.crypto.CryptoHelper
import java.security.KeyStore

/**
 * Renames the secure entries that the earlier steps stored under their plain names to the names
 * the secure storage reads: the hex form of the plain name, hashed as the storage hashes every
 * name. Only the entry name changes; the stored (possibly encrypted) value is kept as it is.
 */
class KeyMigration : PreferencesMigration {

    override fun migrate(store: KeyStore?,
                         encryptionKeyValueRepository: AppPreferences,
                         mainKeyValueRepository: AppPreferences) {
        // The entries are read once, before any edit, so the loop only sees the old names.
        val entries = encryptionKeyValueRepository.all
        val editor = encryptionKeyValueRepository.edit()
        for (name in LEGACY_NAMES) {
            val value = entries[name]
            // Absent names and non-string values are skipped, so running again after the move
            // finds nothing to change.
            if (value is String) {
                // The value goes under the new name and the old name is dropped in the same edit.
                editor.putString(storedName(name), value)
                editor.remove(name)
            }
        }
        // One apply writes every rename together.
        editor.apply()
    }

    companion object {
        /**
         * The entries LegacyKeyMigrator and EncryptionStorageSetup write.
         */
        private val LEGACY_NAMES = listOf(
                "local_secret_key", "remote_secret_key", "remote_hmac_secret_key",
                "api_authorization", "api_username", "api_salt", "api_hmac_salt",
                "pin_screen_intent_code", "pin_screen_lock_code",
                "aws_access_key", "aws_secret_key", "aws_s3_bucket_name",
                "fcm_push_token", "team_info_name", "team_info_owner")

        /**
         * Hex of the name's UTF-8 bytes, then hashed: "api_salt" becomes 6170695f73616c74 before
         * hashing.
         */
        private fun storedName(plainName: String): String =
                CryptoHelper.hashSecret(CryptoHelper.bytesToHex(plainName.toByteArray()))
    }
}
