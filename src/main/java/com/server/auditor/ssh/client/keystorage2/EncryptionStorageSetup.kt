/*
 * Moves two team info values out of the main preferences into an encrypted store. The storage
 * strategy is picked from an SDK level that is recorded the first time the factory runs. migrate
 * asks the factory for a SecureStorage, copies each non-empty value into it under a lowercase key,
 * queues removal of the old key on one editor and applies once at the end. The factory chooses an
 * RSA key pair below API 23, AES-GCM from 23 up, and plain Base64 when the recorded level is 0 or
 * no key store is given; any failure while choosing or initializing records 0, so later runs also
 * get Base64. All three strategies store Base64 strings in the encryption preferences and return
 * the caller's default when a value is missing or cannot be decoded or decrypted.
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
import com.server.auditor.ssh.client.crypto.keystore.KeystoreException
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import java.util.GregorianCalendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.security.auth.x500.X500Principal

class EncryptionStorageSetup : PreferencesMigration {
    override fun migrate(store: KeyStore?,
                         encryptionKeyValueRepository: AppPreferences,
                         mainKeyValueRepository: AppPreferences) {
        // Removals are only written by the apply at the end, after both puts; if a put throws
        // first, the old plain values stay in place.
        val editor = mainKeyValueRepository.edit()
        val encryptor = EncryptionProviderFactory()
                .createStrategy(store, encryptionKeyValueRepository, Build.VERSION.SDK_INT)

        // A missing or empty value is skipped, so no encrypted entry is written and the old key is
        // left as it is.
        var value = mainKeyValueRepository.getString("TEAM_INFO_NAME", "")
        if (!value.isNullOrEmpty()) {
            // Kotlin's toByteArray encodes the string as UTF-8.
            encryptor.put("team_info_name", value.toByteArray())
            editor.remove("TEAM_INFO_NAME")
        }

        value = mainKeyValueRepository.getString("TEAM_INFO_OWNER", "")
        if (!value.isNullOrEmpty()) {
            encryptor.put("team_info_owner", value.toByteArray())
            editor.remove("TEAM_INFO_OWNER")
        }

        editor.apply()
    }

    private class EncryptionProviderFactory {
        /**
         * The same key name is read by LegacyLockMigrator to open the store with the same
         * strategy.
         */
        private val versionKey = "encrypted_storage_api_int"

        fun createStrategy(store: KeyStore?, keyValueRepository: AppPreferences, sdkVersion: Int)
                : SecureStorage {
            try {
                // The first call stores the running level and later calls reuse it even after an
                // OS upgrade. For example, data written with RSA at level 22 is still read with
                // RSA after the device moves to 23.
                var actualVersion = if (keyValueRepository.contains(versionKey)) {
                    keyValueRepository.getInt(versionKey, sdkVersion)
                } else {
                    keyValueRepository.edit().putInt(versionKey, sdkVersion).apply()
                    sdkVersion
                }

                // A stored level above the running one is only logged; the strategy is still
                // chosen from the stored value.
                if (actualVersion > sdkVersion) {
                    Crashlytics.logException(KeystoreException(
                            "Actual sdk version is lower than currently uses $actualVersion/$sdkVersion."))
                }

                // A level of 0 is the fallback mark written by the catch below, and a null store
                // also forces Base64.
                val encryptor = if (actualVersion != 0 && store != null) {
                    if (actualVersion < Build.VERSION_CODES.M) RsaKeyEncryptor(
                            store,
                            keyValueRepository)
                    else AesGcmKeyEncryptor(store, keyValueRepository)
                } else {
                    Base64Encryptor(keyValueRepository)
                }
                // initialize may create keys and throws if the key is unusable, which is why it
                // runs inside the try.
                encryptor.initialize()
                return encryptor
            } catch (error: Throwable) {
                // Writing 0 makes every later call skip the key store and go straight to Base64.
                Crashlytics.logException(error)

                // в случае любых ошибок используем базовый сторадж
                keyValueRepository.edit().putInt(versionKey, 0).apply()
                val encryptor = Base64Encryptor(keyValueRepository)
                encryptor.initialize()
                return encryptor
            }
        }
    }

    /**
     * Applies no key: values are only Base64 encoded.
     */
    private class Base64Encryptor(private val keyValueRepository: AppPreferences) : SecureStorage() {
        override fun getRepository(): AppPreferences {
            return keyValueRepository
        }

        private fun decodeBase64(input: String): ByteArray {
            return Base64.decode(input, Base64.NO_WRAP)
        }

        private fun encodeBase64(input: ByteArray): String {
            return Base64.encodeToString(input, Base64.NO_WRAP)
        }

        override fun put(key: String, value: ByteArray) {
            keyValueRepository.edit()
                    .putString(key, encodeBase64(value))
                    .apply()
        }

        /**
         * An empty stored string and a string that fails to decode both yield defaultValue, so the
         * !! below always has a value.
         */
        override fun get(key: String, defaultValue: ByteArray): ByteArray {
            var value: ByteArray? = null
            val encodedValue = keyValueRepository.getString(key, "")
            if (encodedValue.isNullOrEmpty()) {
                value = defaultValue
            } else {
                try {
                    value = decodeBase64(encodedValue)
                } catch (e: Throwable) {
                    value = defaultValue
                }

            }
            return value!!
        }

        override fun remove(key: String) {
            keyValueRepository.edit().remove(key).apply()
        }

        override fun initialize() {}
    }

    /**
     * Encrypts each value directly with the key pair's public key and decrypts with the private
     * key. With PKCS#1 padding and a 3072-bit key, one value can be at most 384 - 11 = 373 bytes;
     * put throws from doFinal for anything longer.
     */
    private class RsaKeyEncryptor(private val androidKeyStore: KeyStore,
                                  private val keyValueRepository: AppPreferences)
        : SecureStorage() {
        /**
         * Values are bound to this alias; a different alias gets a new pair, and get then returns
         * the default for the old values.
         */
        private val keyAlias = "termius_secret_key_pair_api21_v1"
        private val transformation = "RSA/ECB/PKCS1Padding"

        /**
         * Assigned only by initialize; creating a cipher before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var keyEntry: KeyStore.PrivateKeyEntry

        private fun createDecryptCipher(): Cipher {
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.DECRYPT_MODE, keyEntry.privateKey)
            return cipher
        }

        private fun createEncryptCipher(): Cipher {
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.ENCRYPT_MODE, keyEntry.certificate.publicKey)
            return cipher
        }

        override fun getRepository(): AppPreferences {
            return keyValueRepository
        }

        private fun decodeBase64(input: String): ByteArray {
            return Base64.decode(input, Base64.NO_WRAP)
        }

        private fun encodeBase64(input: ByteArray): String {
            return Base64.encodeToString(input, Base64.NO_WRAP)
        }

        override fun put(key: String, value: ByteArray) {
            val encrypted = createEncryptCipher().doFinal(value)
            keyValueRepository.edit()
                    .putString(key, encodeBase64(encrypted))
                    .apply()
        }

        /**
         * Data that fails decryption, for example data written under another key, yields
         * defaultValue.
         */
        override fun get(key: String, defaultValue: ByteArray): ByteArray {
            var value: ByteArray? = null
            val encryptedEncodedValue = keyValueRepository.getString(key, "")
            if (encryptedEncodedValue.isNullOrEmpty()) {
                value = defaultValue
            } else {
                try {
                    val encrypted = decodeBase64(encryptedEncodedValue)
                    value = createDecryptCipher().doFinal(encrypted)
                } catch (e: Throwable) {
                    value = defaultValue
                }

            }
            return value!!
        }

        override fun remove(key: String) {
            keyValueRepository.edit().remove(key).apply()
        }

        override fun initialize() {
            // The pair is generated once per alias and reused on later runs.
            if (!androidKeyStore.isKeyEntry(keyAlias)) {
                val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
                val startDate = GregorianCalendar()
                val endDate = GregorianCalendar()
                // The certificate is valid from now until 20 years ahead.
                endDate.add(Calendar.YEAR, 20)
                // Uses the pre-M KeyPairGeneratorSpec, which needs a Context, taken here from the
                // application.
                val spec = KeyPairGeneratorSpec.Builder(TermiusApplication.getTermiusAppContext())
                        .setAlias(keyAlias)
                        .setSubject(X500Principal("CN=" + keyAlias))
                        .setKeySize(3072)
                        .setStartDate(startDate.getTime())
                        .setEndDate(endDate.getTime())
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .build()
                generator.initialize(spec)
                generator.genKeyPair()
            }

            // If the alias holds another kind of entry, the cast throws, and the factory's catch
            // turns that into the Base64 fallback.
            keyEntry = androidKeyStore.getEntry(keyAlias, null) as KeyStore.PrivateKeyEntry
            // Fails early if the key cannot be used for encryption
            createEncryptCipher()
        }
    }

    /**
     * Keeps a 256-bit AES key in Android Keystore. Each put stores the IV the cipher chose
     * together with the ciphertext, packed by GcmPayloadCodec.
     */
    private class AesGcmKeyEncryptor(private val androidKeyStore: KeyStore,
                                     private val keyValueRepository: AppPreferences)
        : SecureStorage() {
        private val keyAlias = "termius_secret_key_api23_v1"
        private val transformation = "AES/GCM/NoPadding"
        private val codec = GcmPayloadCodec()

        private lateinit var keyEntry: KeyStore.SecretKeyEntry

        private fun createEncryptCipher(): Cipher {
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.ENCRYPT_MODE, keyEntry.secretKey)
            return cipher
        }


        override fun getRepository(): AppPreferences {
            return keyValueRepository
        }


        private fun createDecryptCipher(initVector: ByteArray): Cipher {
            val cipher = Cipher.getInstance(transformation)
            // Uses a 128-bit authentication tag; decryption must use the same tag length as
            // encryption.
            val spec = GCMParameterSpec(128, initVector)
            cipher.init(Cipher.DECRYPT_MODE, keyEntry.secretKey, spec)
            return cipher
        }


        private fun decodeBase64(input: String): ByteArray {
            return Base64.decode(input, Base64.NO_WRAP)
        }

        private fun encodeBase64(input: ByteArray): String {
            return Base64.encodeToString(input, Base64.NO_WRAP)
        }

        override fun put(key: String, value: ByteArray) {
            // The cipher picks its own IV at init. It is read back through cipher.iv and stored,
            // because decryption cannot work without it.
            val cipher = createEncryptCipher()
            val encrypted = cipher.doFinal(value)
            val encodedValue = encodeBase64(
                    codec.pack(
                            encrypted,
                            cipher.iv
                    )
            )
            keyValueRepository.edit()
                    .putString(key, encodedValue)
                    .apply()
        }

        /**
         * A truncated or altered value fails the GCM tag check or the unpack step, and yields
         * defaultValue.
         */
        override fun get(key: String, defaultValue: ByteArray): ByteArray {
            var value: ByteArray? = null
            val encryptedEncodedValue = keyValueRepository.getString(key, "")
            if (encryptedEncodedValue.isNullOrEmpty()) {
                value = defaultValue
            } else {
                try {
                    val encryptedWrapValue = decodeBase64(encryptedEncodedValue)
                    // unpack returns the IV first and the ciphertext second.
                    val (initVector, encryptedValue) = codec.unpack(encryptedWrapValue)
                    value = createDecryptCipher(initVector).doFinal(encryptedValue)
                } catch (e: Throwable) {
                    value = defaultValue
                }

            }
            return value!!
        }

        override fun remove(key: String) {
            keyValueRepository.edit().remove(key).apply()
        }

        override fun initialize() {
            // KeyGenParameterSpec needs API 23. Throwing below that sends the factory to its
            // Base64 fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!androidKeyStore.isKeyEntry(keyAlias)) {
                    val keyGenerator = KeyGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                    val spec = KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256)
                            .build()
                    keyGenerator.init(spec)
                    keyGenerator.generateKey()
                }
                keyEntry = androidKeyStore.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry
                // Fails early if the key cannot be used for encryption
                createEncryptCipher()
            } else {
                throw IllegalStateException(
                        "AES cipher in AndroidKeyStore supports only on Android M and above.")
            }
        }

        /**
         * Layout: one byte with the IV length, the IV, then the encrypted payload.
         */
        class GcmPayloadCodec {
            /**
             * Serves as the offset past the single length byte, not as a format number.
             */
            private val version = 1

            fun pack(input: ByteArray, iv: ByteArray): ByteArray {
                // A 12-byte IV and 20 bytes of ciphertext give 33 bytes: [12, IV (12 bytes),
                // ciphertext (20 bytes)].
                return byteArrayOf().plus(iv.size.toByte()).plus(iv).plus(input)
            }

            fun unpack(input: ByteArray): Pair<ByteArray, ByteArray> {
                // For a length byte of 12, the IV is copyOfRange(1, 13) and the ciphertext runs
                // from 13 to the end. An empty array throws here, and get catches that.
                val initVectorSize = input[0]
                return Pair(
                        input.copyOfRange(version, version + initVectorSize),
                        input.copyOfRange(
                                version + initVectorSize,
                                input.size)
                )
            }
        }
    }
}
