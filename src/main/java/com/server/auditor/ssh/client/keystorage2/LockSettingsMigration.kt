/*
 * Moves lock-screen settings from the main preferences into a SecureStorage built over the
 * encryption preferences, then deletes the old main-preference entries. It first settles the two
 * lock-code entries so that at most one keeps a real value, filling the other with a hashed
 * placeholder. It then copies the unlock time, the two flags and the pin timeout. Only after every
 * secure write does it remove six keys from the main preferences in one editor.
 */
package com.server.auditor.ssh.client.keystorage2

import android.os.Build
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.crypto.CryptoHelper
import com.server.auditor.ssh.client.crypto.keystore.SecureStorageFactory
import java.security.KeyStore

/**
 * migrate lock settings from main prefs to encryption prefs
 */
internal class LockSettingsMigration : PreferencesMigration {

    override fun migrate(
        store: KeyStore?,
        encryptionKeyValueRepository: AppPreferences,
        mainKeyValueRepository: AppPreferences
    ) {
        /**
         * moving pin codes to encrypted storage
         * they need to have value for evade empty pin code
         */
        val pinCodeEmptyValue = CryptoHelper.hashSecret("disabled_pin_code")
        val lockPatternEmptyValue = CryptoHelper.hashSecret("disabled_lock_pattern")
        // The stored storage API level is passed to SecureStorageFactory, and the running device's
        // SDK level is used when none has been recorded.
        val apiVersion = encryptionKeyValueRepository.getInt(
            "encrypted_storage_api_int",
            Build.VERSION.SDK_INT
        )

        val migrateToSecureStorage = SecureStorageFactory()
            .create(
                store,
                encryptionKeyValueRepository,
                apiVersion
            )

        // Absent entries come back as an empty array, which the checks below treat like an empty
        // stored value.
        val pinCode = migrateToSecureStorage.get("70696E5F73637265656E5F696E74656E745F636F6465", ByteArray(0))
        val pattern = migrateToSecureStorage.get("70696E5F73637265656E5F6C6F636B5F636F6465", ByteArray(0))

        val empty = "".toByteArray()
        // Branch order decides the outcome: a pin with an empty pattern keeps the pin and fills
        // the pattern, and both empty fills both. Any non-empty pattern keeps the pattern and
        // overwrites the pin with its placeholder, even when a pin was also set.
        when {
            !pinCode.contentEquals(empty) &&
                pattern.contentEquals(empty) -> {
                migrateToSecureStorage.put("70696E5F73637265656E5F6C6F636B5F636F6465", lockPatternEmptyValue.toByteArray())
            }
            pattern.contentEquals(empty) -> {
                migrateToSecureStorage.put("70696E5F73637265656E5F696E74656E745F636F6465", pinCodeEmptyValue.toByteArray())
                migrateToSecureStorage.put("70696E5F73637265656E5F6C6F636B5F636F6465", lockPatternEmptyValue.toByteArray())
            }
            else -> {
                migrateToSecureStorage.put("70696E5F73637265656E5F696E74656E745F636F6465", pinCodeEmptyValue.toByteArray())
            }
        }

        // Defaults are 0 for the unlock time, "5" for the timeout (also used when the stored
        // string is null) and false for both flags.
        val unlockTime =
            mainKeyValueRepository.getLong(String(LegacyKeyMigrator.decode("6170705F756E6C6F636B5F74696D65")), 0L)
        val pinTime = mainKeyValueRepository.getString(
            String(LegacyKeyMigrator.decode("70696E5F636F64655F74696D65")),
            "5"
        ) ?: "5"
        val appLocked = mainKeyValueRepository.getBoolean(String(LegacyKeyMigrator.decode("6170705F6C6F636B6564")), false)
        val touchId = mainKeyValueRepository.getBoolean(String(LegacyKeyMigrator.decode("7573655F746F7563685F6964")), false)

        migrateToSecureStorage.put("6170705F756E6C6F636B5F74696D65", unlockTime.toString().toByteArray())
        // Each boolean is stored as its key text with true or false appended, so only that exact
        // concatenation matches the stored bytes.
        migrateToSecureStorage.put("6170705F6C6F636B6564", "6170705F6C6F636B6564$appLocked".toByteArray())
        migrateToSecureStorage.put("7573655F746F7563685F6964", "7573655F746F7563685F6964$touchId".toByteArray())

        // the "21" timeout value resets the lock codes and touch id and falls back to "5"
        var updatePinTimeValue = pinTime
        if (pinTime == "21") {
            migrateToSecureStorage.put("70696E5F73637265656E5F696E74656E745F636F6465", pinCodeEmptyValue.toByteArray())
            migrateToSecureStorage.put("70696E5F73637265656E5F6C6F636B5F636F6465", lockPatternEmptyValue.toByteArray())
            // This forces touch id off, overwriting the value written just above.
            migrateToSecureStorage.put("7573655F746F7563685F6964", "7573655F746F7563685F6964${false}".toByteArray())
            updatePinTimeValue = "5"
        }

        // The timeout is written after the check, so a stored "21" ends up as "5".
        migrateToSecureStorage.put("70696E5F636F64655F74696D65", updatePinTimeValue.toByteArray())
        // The keys are removed only after all secure writes above have been issued. Two of the
        // removed keys are never read here.
        mainKeyValueRepository.edit().run {
            remove(String(LegacyKeyMigrator.decode("6170705F756E6C6F636B5F74696D65")))
            remove(String(LegacyKeyMigrator.decode("70696E5F636F64655F74696D65")))
            remove(String(LegacyKeyMigrator.decode("7573655F746F7563685F6964")))
            remove(String(LegacyKeyMigrator.decode("7573655F70696E5F636F6465")))
            remove(String(LegacyKeyMigrator.decode("7573655F6C6F636B5F7061747465726E")))
            remove(String(LegacyKeyMigrator.decode("6170705F6C6F636B6564")))
            apply()
        }
    }
}
