/*
 * Rewrites the stored lock entries so that a disabled lock pattern holds the hashPattern value,
 * and moves a pattern out of a legacy preferences file. It opens SecureStorage with the level the
 * encryption setup recorded, defaulting to the running SDK. It reads both entries with their
 * hashSecret disabled values as defaults, then takes one of three branches.
 */
package com.server.auditor.ssh.client.keystorage2

import android.content.Context.MODE_PRIVATE
import android.os.Build
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.crypto.CryptoHelper
import com.server.auditor.ssh.client.crypto.keystore.SecureStorageFactory
import java.security.KeyStore
import java.util.Arrays

class LegacyLockMigrator : PreferencesMigration {
    override fun migrate(store: KeyStore?,
                         encryptionKeyValueRepository: AppPreferences,
                         mainKeyValueRepository: AppPreferences
    ) {
        val pinCodeEmptyValue = CryptoHelper.hashSecret("disabled_pin_code")
        val lockPatternEmptyValueSha256 = CryptoHelper.hashSecret("disabled_lock_pattern")
        val lockPatternEmptyValueSha1 = CryptoHelper.hashPattern("disabled_lock_pattern")

        val securedRepository = SecureStorageFactory().create(
                store,
                encryptionKeyValueRepository,
                encryptionKeyValueRepository.getInt("encrypted_storage_api_int", Build.VERSION.SDK_INT)
        )

        // A missing entry reads as the disabled value, so "never set" and "disabled" look the
        // same.
        val wrongHashPinCode = securedRepository
                .get("70696E5F73637265656E5F696E74656E745F636F6465", pinCodeEmptyValue.toByteArray())

        val wrongHashLockPattern = securedRepository
                .get("70696E5F73637265656E5F6C6F636B5F636F6465", lockPatternEmptyValueSha256.toByteArray())

        // A pin code is set while the lock pattern still holds the SHA-256 empty value
        if (!Arrays.equals(wrongHashPinCode, pinCodeEmptyValue.toByteArray())
                && Arrays.equals(wrongHashLockPattern, lockPatternEmptyValueSha256.toByteArray())) {
            // Only the pattern entry is replaced; the pin code entry is kept.
            securedRepository.put("70696E5F73637265656E5F6C6F636B5F636F6465", lockPatternEmptyValueSha1.toByteArray())
            return
        }

        if (!Arrays.equals(wrongHashLockPattern, lockPatternEmptyValueSha256.toByteArray())) {
            // Move a pattern kept in the legacy lock pattern preferences
            val sharedPreferences = TermiusApplication.getTermiusAppContext().getSharedPreferences(LEGACY_LOCK_PATTERN_FILE_NAME, MODE_PRIVATE)

            // A missing file entry, or null preferences, counts as disabled; any other value is
            // copied.
            val legacyPattern = sharedPreferences?.getString(LEGACY_LOCK_PATTERN_PATTERN_KEY, lockPatternEmptyValueSha1) ?: lockPatternEmptyValueSha1

            if (legacyPattern != lockPatternEmptyValueSha1)
                securedRepository.put("70696E5F73637265656E5F6C6F636B5F636F6465", legacyPattern.toByteArray())
            // The whole legacy file is cleared either way, so this move happens only once.
            sharedPreferences
                    .edit()
                    .clear()
                    .apply()
        } else {
            // Neither lock is set: both disabled values are written explicitly, with the pattern
            // in its hashPattern form.
            securedRepository.put("70696E5F73637265656E5F696E74656E745F636F6465", pinCodeEmptyValue.toByteArray())

            securedRepository.put("70696E5F73637265656E5F6C6F636B5F636F6465", lockPatternEmptyValueSha1.toByteArray())
        }
    }

    companion object {
        private const val LEGACY_LOCK_PATTERN_PATTERN_KEY = "alp.pkey.sys.pattern"
        private const val LEGACY_LOCK_PATTERN_FILE_NAME = "android-lockpattern_a6eedbe5-1cf9-4684-8134-ad4ec9f6a131"
    }
}
