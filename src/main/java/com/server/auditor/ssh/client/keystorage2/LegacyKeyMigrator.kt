/*
 * Moves secrets from plain entries in the main repository into a SecureStorage that writes into
 * the encryption repository. Each found value is put into storage and its old key queued for
 * removal on one editor. That editor is applied only at the end. StorageFactory picks the storage
 * kind from an SDK level pinned in the encryption repository. A 0 level or a null KeyStore gives
 * Base64-only PlainStorage. Below 23 gives RsaStorage, with a keystore RSA key pair. Anything
 * higher gives AesGcmStorage, with a keystore AES key. Hex-encoded keys are decoded to raw bytes,
 * and other strings are stored as their UTF-8 bytes.
 */
package com.server.auditor.ssh.client.keystorage2

import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.crashlytics.android.Crashlytics
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.crypto.AbstractCryptor
import com.server.auditor.ssh.client.crypto.keystore.KeystoreException
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.GregorianCalendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class LegacyKeyMigrator : PreferencesMigration {

    companion object {
        /**
         * Reads two hex digits per output byte, high nibble first. For example, "0aff" gives 2
         * bytes: 0 shl 4 + 10 = 10, then 15 shl 4 + 15 = 255, which toByte turns into -1. An
         * odd-length string makes hex[i + 1] run past the end and throw.
         */
        fun decode(hex: String): ByteArray {
            val result = ByteArray(hex.length / 2)

            for (i in 0 until hex.length step 2) {
                result[i / 2] = ((Character.digit(hex[i], 16) shl 4) + Character.digit(hex[i + 1], 16)).toByte()
            }

            return result
        }
    }

    override fun migrate(store: KeyStore?, encryptionKeyValueRepository: AppPreferences, mainKeyValueRepository: AppPreferences) {
        // Reads and writes go to different repositories: values are read from
        // mainKeyValueRepository, but the storage writes into encryptionKeyValueRepository. Each
        // storage.put applies its own edit at once.
        val storage = StorageFactory().selectStorage(store, encryptionKeyValueRepository, Build.VERSION.SDK_INT)
        // Collects only the removals from the main repository. If an exception escapes before the
        // final apply, none of the old keys are removed, even those already copied.
        val editor = mainKeyValueRepository.edit()

        // These three key values are held as hex text and stored as the decoded bytes. An empty or
        // missing entry is skipped, leaving nothing in storage for that name.
        val localKey = mainKeyValueRepository.getString("local_secret_key", "")
        if (!localKey.isNullOrEmpty()) {
            storage.put("local_secret_key", decode(localKey))
            editor.remove("local_secret_key")
        }

        val remoteKey = mainKeyValueRepository.getString("remote_secret_key", "")
        if (!remoteKey.isNullOrEmpty()) {
            storage.put("remote_secret_key", decode(remoteKey))
            editor.remove("remote_secret_key")
        }

        val hmacKey = mainKeyValueRepository.getString("remote_hmac_secret_key", "")
        if (!hmacKey.isNullOrEmpty()) {
            storage.put("remote_hmac_secret_key", decode(hmacKey))
            editor.remove("remote_hmac_secret_key")
        }

        // Plain string values keep their text and are stored as its UTF-8 bytes under new storage
        // names, for example SA_KEY becomes api_authorization.
        val authToken = mainKeyValueRepository.getString("SA_KEY", "")
        if (!authToken.isNullOrEmpty()) {
            storage.put("api_authorization", authToken.toByteArray())
            editor.remove("SA_KEY")
        }

        val authUserName = mainKeyValueRepository.getString("SA_USERNAME", "")
        if (!authUserName.isNullOrEmpty()) {
            storage.put("api_username", authUserName.toByteArray())
            editor.remove("SA_USERNAME")
        }

        val authSalt = mainKeyValueRepository.getString("SA_SALT", "")
        if (!authSalt.isNullOrEmpty()) {
            storage.put("api_salt", authSalt.toByteArray())
            editor.remove("SA_SALT")
        }

        val hmacSalt = mainKeyValueRepository.getString("SA_HMAC_SALT", "")
        if (!hmacSalt.isNullOrEmpty()) {
            storage.put("api_hmac_salt", hmacSalt.toByteArray())
            editor.remove("SA_HMAC_SALT")
        }

        val pinIntentCode = mainKeyValueRepository.getString("pin_screen_intent_code", "")
        if (!pinIntentCode.isNullOrEmpty()) {
            storage.put("pin_screen_intent_code", pinIntentCode.toByteArray())
            editor.remove("pin_screen_intent_code")
        }

        val pinLockCode = mainKeyValueRepository.getString("pin_screen_lock_code", "")
        if (!pinLockCode.isNullOrEmpty()) {
            storage.put("pin_screen_lock_code", pinLockCode.toByteArray())
            editor.remove("pin_screen_lock_code")
        }

        // The three AWS entries are encrypted with the local key. They are migrated only when
        // local_secret_key was present, and otherwise left in the main repository as they are.
        if (!localKey.isNullOrEmpty()) {
            val localCryptor = LocalCryptor(decode(localKey))

            val s3KeyAccess = mainKeyValueRepository.getString("key_access_s3", "")
            if (!s3KeyAccess.isNullOrEmpty()) {
                // LocalCryptor returns an empty string on any failure. An undecryptable value is
                // still stored, as an empty byte array, and its old entry removed.
                val decrypted = localCryptor.decrypt(s3KeyAccess)
                storage.put("aws_access_key", decrypted.toByteArray())
                editor.remove("key_access_s3")
            }

            val s3KeySecret = mainKeyValueRepository.getString("key_secret_s3", "")
            if (!s3KeySecret.isNullOrEmpty()) {
                val decrypted = localCryptor.decrypt(s3KeySecret)
                storage.put("aws_secret_key", decrypted.toByteArray())
                editor.remove("key_secret_s3")
            }

            val s3KeyBucket = mainKeyValueRepository.getString("key_aws_bucket_name", "")
            if (!s3KeyBucket.isNullOrEmpty()) {
                val decrypted = localCryptor.decrypt(s3KeyBucket)
                storage.put("aws_s3_bucket_name", decrypted.toByteArray())
                editor.remove("key_aws_bucket_name")
            }
        }

        val pushToken = mainKeyValueRepository.getString("fcm_push_token", "")
        if (!pushToken.isNullOrEmpty()) {
            storage.put("fcm_push_token", pushToken.toByteArray())
            editor.remove("fcm_push_token")
        }

        // Runs after every put, so the old keys disappear only once all values were written to
        // storage.
        editor.apply()
    }

    /**
     * Supports decryption only. The migration never needs to re-encrypt with the local key, so
     * encrypt throws.
     */
    private class LocalCryptor(private val key: ByteArray) : AbstractCryptor(null) {

        override fun encrypt(text: String): String {
            throw IllegalStateException("Local encryption is not available.")
        }

        override fun decrypt(text: String): String {
            try {
                val spec = SecretKeySpec(key, "AES")
                val encodedBytes = Base64.decode(text, android.util.Base64.DEFAULT)
                // Decodes the Base64 text and passes the raw key as both key-spec arguments to
                // AbstractCryptor's byte-level decrypt. Any exception is swallowed and turned into
                // an empty result.
                return decrypt(encodedBytes, spec, spec)
            } catch (e: Exception) {
                return ""
            }
        }
    }

    private class StorageFactory {

        private val intKeyName = "encrypted_storage_api_int"

        // The SDK level stored on first run decides the storage kind; 0 falls back to plain storage.
        fun selectStorage(store: KeyStore?,
                          keyValueRepository: AppPreferences,
                          sdkVersion: Int): SecureStorage {
            // The first call stores the current SDK level, and later calls reuse it even after an
            // OS upgrade. For example, pinned 21 on a device now at 26 still yields RsaStorage, so
            // data written earlier stays readable.
            return try {
                val version = if (keyValueRepository.contains(intKeyName)) {
                    keyValueRepository.getInt(intKeyName, sdkVersion)
                } else {
                    keyValueRepository.edit().putInt(intKeyName, sdkVersion).apply()
                    sdkVersion
                }

                // A pinned level above the running one is only logged, and the pinned value is
                // still used for the choice below.
                if (version > sdkVersion) {
                    Crashlytics.logException(KeystoreException("Actual sdk version is lower than currently uses $version/$sdkVersion."))
                }

                // A null KeyStore yields PlainStorage without changing the pinned level. A later
                // call with a KeyStore can still pick a keyed storage.
                val storage = if (version == 0 || store == null) {
                    PlainStorage(keyValueRepository)
                } else if (version < 23) {
                    RsaStorage(store, keyValueRepository)
                } else {
                    AesGcmStorage(store, keyValueRepository)
                }

                // Key creation and a trial cipher run inside initialize, so an unusable keystore
                // fails here and is caught below.
                storage.initialize()
                storage
            } catch (ex: Throwable) {
                Crashlytics.logException(ex)
                keyValueRepository.edit().putInt(intKeyName, 0).apply()
                PlainStorage(keyValueRepository).apply { initialize() }
            }
        }
    }

    /**
     * Keeps values only Base64-encoded with NO_WRAP, with no encryption.
     */
    private class PlainStorage(private val repository: AppPreferences) : SecureStorage() {

        override fun getRepository(): AppPreferences {
            return repository
        }

        override fun initialize() = Unit

        private fun encodeBase64(source: ByteArray): String {
            return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP)
        }

        private fun decodeBase64(source: String): ByteArray {
            return android.util.Base64.decode(source, android.util.Base64.NO_WRAP)
        }

        override fun put(key: String, value: ByteArray) {
            val result = encodeBase64(value)
            repository.edit().putString(key, result).apply()
        }

        /**
         * A missing value, an empty value or one that fails Base64 decoding returns defValue.
         */
        override fun get(key: String, defValue: ByteArray): ByteArray {
            val encodedBytes = repository.getString(key, "")
            if (!encodedBytes.isNullOrEmpty()) {
                return try {
                    decodeBase64(encodedBytes)
                } catch (ignored: Throwable) {
                    defValue
                }
            }

            return defValue
        }

        override fun remove(key: String) {
            repository.edit().remove(key).apply()
        }
    }

    private class RsaStorage(private val keyStore: KeyStore,
                             private val repository: AppPreferences) : SecureStorage() {
        private val alias = "termius_secret_key_pair_api21_v1"
        private val transform = "RSA/ECB/PKCS1Padding"

        private lateinit var entry: KeyStore.PrivateKeyEntry

        override fun getRepository(): AppPreferences {
            return repository
        }

        /**
         * Creates the RSA key pair under the alias only when it is absent. The certificate is
         * valid for 20 years from now. An existing pair is reused, so earlier values stay
         * decryptable.
         */
        override fun initialize() {
            if (!keyStore.isKeyEntry(alias)) {
                val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
                val startDate = GregorianCalendar()
                val endDate = GregorianCalendar().also { it.add(GregorianCalendar.YEAR, 20) }
                val specification = KeyPairGeneratorSpec.Builder(TermiusApplication.getTermiusAppContext())
                        .setAlias(alias)
                        .setSubject(X500Principal("CN=$alias"))
                        .setKeySize(3072)
                        .setStartDate(startDate.time)
                        .setEndDate(endDate.time)
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .build()

                generator.initialize(specification)
                generator.genKeyPair()
            }

            entry = keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry

            // Builds a cipher and discards it, so a key that cannot encrypt throws during
            // initialize rather than on the first put.
            getEncryptCipher()
        }

        private fun getEncryptCipher(): Cipher {
            return Cipher.getInstance(transform).also {
                it.init(Cipher.ENCRYPT_MODE, entry.certificate.publicKey)
            }
        }

        private fun getDecryptCipher(): Cipher {
            return Cipher.getInstance(transform).also {
                it.init(Cipher.DECRYPT_MODE, entry.privateKey)
            }
        }

        private fun encodeBase64(source: ByteArray): String {
            return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP)
        }

        private fun decodeBase64(source: String): ByteArray {
            return android.util.Base64.decode(source, android.util.Base64.NO_WRAP)
        }

        /**
         * A 3072-bit key with PKCS1 padding encrypts at most 384 - 11 = 373 bytes in one doFinal.
         * A longer value throws here.
         */
        override fun put(key: String, value: ByteArray) {
            val encrypted = getEncryptCipher().doFinal(value)
            val result = encodeBase64(encrypted)

            repository.edit().also {
                it.putString(key, result).apply()
            }
        }

        override fun get(key: String, defValue: ByteArray): ByteArray {
            val encodedBytes = repository.getString(key, "")

            if (!encodedBytes.isNullOrEmpty()) {
                return try {
                    val encrypted = decodeBase64(encodedBytes)
                    getDecryptCipher().doFinal(encrypted)
                } catch (ignored: Throwable) {
                    defValue
                }
            }

            return defValue
        }

        override fun remove(key: String) {
            repository.edit().remove(key).apply()
        }
    }

    private class AesGcmStorage(private val keyStore: KeyStore,
                                private val repository: AppPreferences) : SecureStorage() {
        private val alias = "termius_secret_key_api23_v1"
        private val transform = "AES/GCM/NoPadding"
        private val packer = CipherPacker()

        private lateinit var entry: KeyStore.SecretKeyEntry

        override fun getRepository(): AppPreferences {
            return repository
        }

        /**
         * Checks the running SDK, not the pinned level, so a pinned 23 or higher on an older
         * device fails here.
         */
        override fun initialize() {
            if (Build.VERSION.SDK_INT < 23) {
                throw IllegalStateException("AES cipher in AndroidKeyStore supports only on Android M and above.")
            }

            if (!keyStore.isKeyEntry(alias)) {
                val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                val specification = KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build()

                generator.init(specification)
                generator.generateKey()
            }

            entry = keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry

            // Builds and discards a cipher, so an unusable key fails during initialize.
            getEncryptCipher()
        }

        private fun getEncryptCipher(): Cipher {
            return Cipher.getInstance(transform).also {
                it.init(Cipher.ENCRYPT_MODE, entry.secretKey)
            }
        }

        private fun getDecryptCipher(iv: ByteArray): Cipher {
            return Cipher.getInstance(transform).also {
                val spec = GCMParameterSpec(128, iv)
                it.init(Cipher.DECRYPT_MODE, entry.secretKey, spec)
            }
        }

        private fun encodeBase64(source: ByteArray): String {
            return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP)
        }

        private fun decodeBase64(source: String): ByteArray {
            return android.util.Base64.decode(source, android.util.Base64.NO_WRAP)
        }

        /**
         * The encrypt cipher chooses its own IV. It is read back after doFinal and stored beside
         * the ciphertext, because decryption needs the same IV.
         */
        override fun put(key: String, value: ByteArray) {
            val encryptCipher = getEncryptCipher()
            val encrypted = encryptCipher.doFinal(value)
            val iv = encryptCipher.iv

            val cipherBytes = packer.pack(encrypted, iv)
            val result = encodeBase64(cipherBytes)

            repository.edit().also {
                it.putString(key, result).apply()
            }
        }

        /**
         * Splits the stored bytes into IV and ciphertext and decrypts with a 128-bit GCM tag
         * check. A Base64 error, a too-short array or a failed tag check returns defValue.
         */
        override fun get(key: String, defValue: ByteArray): ByteArray {
            val encodedBytes = repository.getString(key, "")
            if (!encodedBytes.isNullOrEmpty()) {
                try {
                    val cipherBytes = decodeBase64(encodedBytes)
                    val (iv, bytes) = packer.unpack(cipherBytes)
                    getDecryptCipher(iv).also {
                        return it.doFinal(bytes)
                    }
                } catch (ignored: Throwable) {
                    return defValue
                }
            }

            return defValue
        }

        override fun remove(key: String) {
            repository.edit().remove(key).apply()
        }

        // Packed layout: one byte with the IV length, then the IV, then the ciphertext.
        class CipherPacker {
            /**
             * Holds the size of the length header, not the IV size.
             */
            private val ivLength = 1

            /**
             * For example, a 12-byte IV and 20 bytes of ciphertext pack into 33 bytes: [12], then
             * the IV, then the ciphertext. The length byte is signed, so only IV sizes up to 127
             * read back correctly.
             */
            fun pack(input: ByteArray, iv: ByteArray): ByteArray {
                var result = byteArrayOf()
                result += iv.size.toByte()
                result += iv
                result += input
                return result
            }

            /**
             * Reads the IV size from byte 0. The IV is bytes 1 until 1 + size and the rest is the
             * ciphertext. For the 33-byte example, that is 1..13 and 13..33.
             */
            fun unpack(input: ByteArray): Pair<ByteArray, ByteArray> {
                val ivSize = input[0]
                val iv = input.copyOfRange(ivLength, ivLength + ivSize)
                val cipher = input.copyOfRange(ivLength + ivSize, input.size)

                return Pair(iv, cipher)
            }
        }
    }
}
