/*
 * Sets up and uses the key material for personal and team encryption: password-derived keys, a
 * personal key pair with its personal encryption key, and a shared team key. generateEncryption
 * and reGenerateEncryption run in the background. They derive cipher and HMAC keys from the
 * password and build a password-based CryptoSystem. They then fill keyStorage through
 * parsePersonalKeySet or createPersonalKeyPair, and for teams through parseTeamKey,
 * createTeamEncryptionKey or pullTeamMemberKey. synchronize later reuses the stored keys, chiefly
 * so an owner can hand the team key to members who lack it. Every step overwrites statusMessage,
 * so failure callbacks report the last step reached.
 */
package com.server.auditor.ssh.client.crypto

import android.util.Base64
import com.crashlytics.android.Crashlytics
import com.valmenex.termius.libtermius.crypto.Crypto
import com.valmenex.termius.libtermius.crypto.CryptoSystem
import com.valmenex.termius.libtermius.crypto.KeyPair
import com.valmenex.termius.libtermius.crypto.Utils
import com.server.auditor.ssh.client.app.CryptoConfig
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.crypto.api.KeyStoredListener
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedEncryptionKey
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySet
import com.server.auditor.ssh.client.synchronization.retrofit.NewEncryptedEncryptionKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.net.HttpURLConnection
import java.util.concurrent.Executors
import javax.crypto.SecretKey

/**
 * The constructor calls Crypto.Init in the init block, so any instance exists only after the
 * native crypto layer initialised. Storage, server client and key generator are parameters with
 * defaults, so other implementations can be passed in.
 */
class EncryptionHelper(val keyStorage: CryptoConfig = TermiusStorage.getInstance(),
                       private val encryptionApi: KeySyncClient = KeySyncClient(),
                       private val keyGenerator: KeyPairProvider = DefaultKeyGenerator()) {

    /**
     * Receives a text built from statusMessage, naming the step that was running when generation
     * failed.
     */
    interface FailCallback {
        fun onFailed(statusMsg: String)
    }

    /**
     * The scope's only job.
     */
    private val job = Job()
    /**
     * A fixed pool of one thread, so every coroutine launched here runs its blocking code on the
     * same single background thread, off the caller's thread.
     */
    private val scope = CoroutineScope(Executors.newFixedThreadPool(1).asCoroutineDispatcher() + job)

    /**
     * Error code of the last team encryption or decryption
     */
    var lastErrorCode: Int = 0
        /**
         * Read from outside, written only inside this class.
         */
        private set

    /* Contains text message with current state of initializing crypto system
     */
    private var statusMessage = "General initialization."

    /**
     * Runs once per instance, before any other member can be used.
     */
    init {
        if (!Crypto.Init()) {
            // Thrown from the constructor, so a failed Crypto.Init means no EncryptionHelper is
            // created.
            throw IllegalStateException("Unable to init crypto system.")
        }
    }

    /**
     * Check if user in team
     *
     * @return true if user in team false otherwise
     */
    private fun isInTeam(): Boolean {
        // A non-null team on the bulk account is the only membership test used by synchronize.
        return encryptionApi.bulkAccount.team != null
    }

    /**
     * Pull team encryption key from server and save in local storage
     *
     * @return true if key exist and successfully saved false otherwise
     */
    private fun pullTeamMemberKey(): Boolean {
        // Succeeds only if the server holds a non-empty, version-4 encrypted team key that
        // decrypts with this member's private key. Any other outcome returns false.
        statusMessage = "Pulling team member encryption key."
        when (val result = encryptionApi.encryptedEncryptionKey) {
            is ValueHolder -> {
                val key = result.value
                if (key?.encryptedKey?.isNotEmpty() == true) {
                    val personalPrivateKey = keyStorage.personalPrivateKey
                    val encryptedKey = decodeBase64(key.encryptedKey)
                    // Ciphertexts of any other version fall through to false and leave the status
                    // at the pulling message.
                    if (Utils.getVersionFromCiphertext(encryptedKey) == 4) {
                        val publicKey = decodeBase64(key.encryptedWith.publicKey)
                        // The member system combines the team's public key, this user's private
                        // key and the encrypted team key. Its error code, read while disposing, is
                        // the check that decryption worked.
                        val teamCryptoSystem = Crypto.Systems.ForMember(publicKey, personalPrivateKey, encryptedKey)
                        val err = teamCryptoSystem.lastErrorAndDispose
                        if (err != 0) {
                            statusMessage = "Team member decryption error $err"
                        } else {
                            // Member key successfully decrypted.
                            keyStorage.setEncryptedTeamKey(encryptedKey)
                            // Stores the raw decoded bytes, not the base64 text, together with the
                            // team public key they were decrypted with.
                            keyStorage.setTeamPublicKey(publicKey)
                            return true
                        }
                    }
                }
            }
            is HttpErrorResult -> {
                // Only a 404 changes the status text. Other HTTP errors keep "Pulling team member
                // encryption key." in the message.
                if (result.code == HttpURLConnection.HTTP_NOT_FOUND) {
                    statusMessage = "Team member key is not exist."
                }
            }
        }
        return false
    }

    /**
     * Create and put new encryption key in local storage and push it to server
     *
     * @param apiKeyUsername - username from api key
     * @return true if key successfully created and posted to server false otherwise
     */
    private fun createTeamEncryptionKey(apiKeyUsername: String): Boolean {
        // Makes a fresh team key, encrypts it for the owner's own key pair and posts it under the
        // given username. On a successful post it stores the result locally.
        statusMessage = "Init new team encryption key."
        // With DefaultKeyGenerator this property is Utils.generateEncryptionKey, so each read
        // yields a new symmetric key that becomes the team key.
        val teamKey = keyGenerator.publicKey

        // Both personal keys must already be stored. Without them the method returns false and
        // leaves the status text unchanged.
        val ownEncryptionKey = keyStorage.personalPublicKey
        val ownPrivateKey = keyStorage.personalPrivateKey
        if (ownEncryptionKey != null && ownPrivateKey != null) {
            // Encrypting with the owner's own pair means only this owner can decrypt the stored
            // team key. parseTeamKey later decrypts it the same way.
            val ownCryptoSystem = Crypto.Systems.FromKeyPair(KeyPair(ownEncryptionKey, ownPrivateKey))
            val encryptedKey = ownCryptoSystem.encrypt(teamKey)
            // Reading the error also disposes the system, so it is released on both branches
            // below.
            val err = ownCryptoSystem.lastErrorAndDispose
            if (err == 0 && encryptedKey != null) {
                val encodedKey = encodeBase64(encryptedKey)
                statusMessage = "Posting new team encryption key."
                var isSuccess = true
                // A failed post still counts as success if the server now returns a team key, so a
                // concurrent creator does not turn this into an error. The server's key is parsed
                // and stored in that case, not the locally made one.
                when (encryptionApi.postNewEncryptedEncryptionKey(NewEncryptedEncryptionKey(apiKeyUsername, encodedKey))) {
                    is HttpErrorResult -> {
                        // Asks the server again for its team key after the post failed. A null or
                        // non-value result counts as failure.
                        val existingKey = (encryptionApi.encryptedEncryptionKey as? ValueHolder<EncryptedEncryptionKey>)?.value
                        isSuccess = existingKey?.encryptedKey?.isNotEmpty() == true && parseTeamKey(existingKey)
                    }
                    is ValueHolder -> {
                        // Keeps the encrypted bytes, not the base64 string that was posted. The
                        // owner's own public key is recorded as the team public key.
                        keyStorage.setEncryptedTeamKey(encryptedKey)
                        keyStorage.setTeamPublicKey(ownEncryptionKey)
                    }
                }
                return isSuccess
            } else {
                statusMessage = "Team key encrypt error $err."
            }
        }
        // Also reached after a post failure when the fallback lookup or parse fails.
        return false
    }

    private fun isTeamOwner(apiNaneUsername: String): Boolean {
        // Compares the team owner with the plain username string from the API key.
        return encryptionApi.teamInfo.owner == apiNaneUsername
    }

    /**
     * Each call creates a new Pbkdf2KeyDeriver and derives two independent keys from one password,
     * each with its own salt from the API key.
     */
    private fun deriveKeys(apiKey: ApiKey, password: String): Pair<SecretKey, SecretKey> {
        val keyDeriver = Pbkdf2KeyDeriver()
        val cipherKey = keyDeriver.deriveKey(password, apiKey.base64Salt)
        val hmacKey = keyDeriver.deriveHmacKey(password, apiKey.base64HMacSalt)

        return Pair(cipherKey, hmacKey)
    }

    /**
     * Unlike generateEncryption, this reuses a personal key pair that is already stored and only
     * re-encrypts its private key under the new password. Both callbacks run on the background
     * thread, not the main thread.
     */
    fun reGenerateEncryption(apiKey: ApiKey, password: String, callback: KeyStoredListener, failCallback: FailCallback) {
        encryptionApi.setApiKey(apiKey)
        scope.launch {
            // The password crypto system is salted with the two decoded salts joined in order: the
            // cipher salt, then the HMAC salt.
            val salt = decodeBase64(apiKey.base64Salt) + decodeBase64(apiKey.base64HMacSalt)
            var legacyCrypto: CryptoSystem? = null
            statusMessage = "Init legacy encryption"
            try {
                val (cipherKey, hmacKey) = deriveKeys(apiKey, password)

                statusMessage = "Init pw hash"
                // A non-zero error here ends the attempt through the catch block, with "Pw hash
                // error N" as the reported step.
                legacyCrypto = Crypto.Systems.FromPassword(password.toByteArray(), salt).also {
                    if (it.lastError != 0) {
                        statusMessage = "Pw hash error ${it.lastError}"
                        throw RuntimeException("Create master password CryptoSystem.")
                    }
                }

                var publicKey = keyStorage.personalPublicKey
                var privateKey = keyStorage.personalPrivateKey

                // The server key set or a new pair is used only when storage lacks one of the
                // personal keys.
                if (privateKey == null || publicKey == null) {
                    var hasKeys = false
                    if (apiKey.personalKeySet != null) {
                        val personalKeySet = apiKey.personalKeySet
                        // A successful parse writes the pair to storage as a side effect, so the
                        // values are re-read from there.
                        hasKeys = parsePersonalKeySet(legacyCrypto, personalKeySet!!)
                        if (hasKeys) {
                            publicKey = keyStorage.personalPublicKey
                            privateKey = keyStorage.personalPrivateKey
                        }
                    }

                    statusMessage = "Init new key pair"
                    // A new pair is created and posted only if no key set was parsed. That covers
                    // a missing key set as well as one that failed to decrypt.
                    if (!hasKeys &&
                            createPersonalKeyPair(legacyCrypto)) {
                        publicKey = keyStorage.personalPublicKey
                        privateKey = keyStorage.personalPrivateKey
                    }
                }

                statusMessage = "Encrypt private key"
                if (publicKey != null && privateKey != null) {
                    val pair = KeyPair(publicKey, privateKey)
                    // A null ciphertext makes the non-null assertion throw, which routes to the
                    // failure callback.
                    val encryptedPrivateKey = legacyCrypto.encrypt(pair.privateKey)
                    val encodedPrivateKey = encodeBase64(encryptedPrivateKey!!)
                    // Replaces the stored encrypted private key with one protected by the new
                    // password, in base64.
                    keyStorage.setEncryptedPrivateKey(encodedPrivateKey)
                }

                // Disposed before the derived keys are saved. On the exception path the catch
                // block disposes it instead.
                legacyCrypto.dispose()
                keyStorage.setCryptoKey(cipherKey)
                keyStorage.setHmacKey(hmacKey)

                // Reached only when nothing threw, even if no key pair was available to
                // re-encrypt.
                callback.onKeyStored()

            } catch (e: Throwable) {
                // Catches every Throwable from the steps above. It logs it locally and to the
                // crash reporter, releases the password system if it was created, and reports the
                // last status step.
                Timber.e(e)
                Crashlytics.logException(e)
                legacyCrypto?.dispose()
                failCallback.onFailed("Error at the step $statusMessage")
            }

        }
    }

    /**
     * Decrypts the private key with the password system, then proves the pair works by decrypting
     * the personal encryption key with it. Only then does anything reach storage.
     */
    private fun parsePersonalKeySet(legacyCrypto: CryptoSystem, keySet: EncryptedPersonalKeySet): Boolean {
        statusMessage = "Decrypting personal private key."
        val encryptedKey = decodeBase64(keySet.encryptedPrivateKey)
        // Only version-4 private key ciphertexts are accepted. Others are logged and rejected.
        if (Utils.getVersionFromCiphertext(encryptedKey) == 4) {
            val privateKey = legacyCrypto.decrypt(encryptedKey)
            // lastError is read without disposing because the caller owns legacyCrypto and keeps
            // using it.
            val err = legacyCrypto.lastError
            if (err != 0) {
                statusMessage = "Private key decrypt error $err"
                return false
            }
            statusMessage = "Decrypting personal encryption key."
            val pair = KeyPair(decodeBase64(keySet.publicKey), privateKey)
            val cryptoSystem = Crypto.Systems.FromKeyPair(pair)
            val encodedEncryptionKey = decodeBase64(keySet.encryptedPersonalKey)
            val encryptionKey = cryptoSystem.decrypt(encodedEncryptionKey)
            // The decrypted encryption key serves only as the check and is not kept.
            val err2 = cryptoSystem.lastErrorAndDispose
            if (err2 == 0 && encryptionKey != null) {
                // Stores the still-encrypted personal encryption key together with the plain key
                // pair.
                keyStorage.setEncryptedPersonalEncryptionKey(encodedEncryptionKey)
                keyStorage.setPersonalPublicKey(pair.publicKey)
                keyStorage.setPersonalPrivateKey(pair.privateKey)
                return true
            } else {
                statusMessage = "Encryption key decrypt error $err2"
            }
        } else {
            statusMessage = "Personal private key version != 4."
            Timber.e(statusMessage)
        }
        return false
    }

    /**
     * Accepts a server team key only if it decrypts with the stored personal pair. It then stores
     * the encrypted bytes, with the owner's public key as team public key, as
     * createTeamEncryptionKey does.
     */
    private fun parseTeamKey(key: EncryptedEncryptionKey): Boolean {
        statusMessage = "Parse existing team encryption key."
        val ownEncryptionKey = keyStorage.personalPublicKey
        val ownPrivateKey = keyStorage.personalPrivateKey
        if (ownEncryptionKey != null && ownPrivateKey != null) {
            val encodedTeamKey = decodeBase64(key.encryptedKey)
            val cryptoSystem = Crypto.Systems.FromKeyPair(KeyPair(ownEncryptionKey, ownPrivateKey))
            val teamKey = cryptoSystem.decrypt(encodedTeamKey)
            // Decryption succeeded only if the error is 0 and a key came back.
            val err = cryptoSystem.lastError
            if (err == 0 && teamKey != null) {
                cryptoSystem.dispose()
                keyStorage.setEncryptedTeamKey(encodedTeamKey)
                keyStorage.setTeamPublicKey(ownEncryptionKey)
                return true
            } else {
                statusMessage = "Team key decrypt error $err"
            }
        }
        return false
    }

    /**
     * Runs through the team's members and gives each one who lacks the team key a copy, encrypted
     * for that member's public key and posted under the member's user. It returns false at the
     * first failed encryption or post. Members handled before that keep their posted keys. It
     * returns true if every member was handled or skipped, including when the list is empty.
     */
    private fun shareTeamKeyWithMembers(teamKey: ByteArray, ownPrivateKey: ByteArray, ownEncryptionKey: ByteArray): Boolean {
        val publicKeys = encryptionApi.teamMemberPublicKeys
        if (publicKeys.objects.isNotEmpty()) {
            publicKeys.objects.forEach {
                // Members who already have the key, or have no public key, are skipped without
                // counting as failure.
                if (!it.hasTeamKey) {
                    val publicKey = it.publicKey
                    if (publicKey?.isNotEmpty() == true) {
                        // A new owner system is built for each member, and the error read disposes
                        // it after each exchange.
                        val cryptoSystem = Crypto.Systems.ForOwner(KeyPair(ownEncryptionKey, ownPrivateKey), teamKey)
                        val encryptedKey = cryptoSystem.exchangeSecret(decodeBase64(it.publicKey))
                        val err = cryptoSystem.lastErrorAndDispose
                        if (err == 0 && encryptedKey != null) {
                            val encodedKey = encodeBase64(encryptedKey)
                            // Only an HTTP error counts as failure. Any other response moves on to
                            // the next member.
                            val response = encryptionApi.postNewEncryptedEncryptionKey(NewEncryptedEncryptionKey(it.user, encodedKey))
                            if (response is HttpErrorResult) {
                                return false
                            }
                        } else {
                            return false
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Makes a new key pair and a separate new personal encryption key, then hands both to
     * postPersonalKeySet for encryption, upload and storage.
     */
    private fun createPersonalKeyPair(legacyCrypto: CryptoSystem): Boolean {
        val pair = keyGenerator.keyPair
        val encryptionKey = keyGenerator.publicKey

        return postPersonalKeySet(legacyCrypto, encryptionKey, pair)
    }

    /**
     * Encrypts the personal encryption key with the new pair, and the private key with the
     * password system. It posts the three base64 values as a key set and stores the keys only
     * after the server accepts them.
     */
    private fun postPersonalKeySet(legacyCrypto: CryptoSystem, encryptionKey: ByteArray, pair: KeyPair): Boolean {
        statusMessage = "Encrypt personal encryption key."
        val cryptoSystem = Crypto.Systems.FromKeyPair(pair)
        val encodedEncryptionKey = cryptoSystem.encrypt(encryptionKey)
        // Reading the error disposes the pair system, since it is needed only for this one
        // encryption.
        val err = cryptoSystem.lastErrorAndDispose
        if (err == 0 && encodedEncryptionKey != null) {
            statusMessage = "Encrypt personal private key."
            val encryptedPrivateKey = legacyCrypto.encrypt(pair.privateKey)
            // lastError without dispose, because legacyCrypto belongs to the caller.
            val err2 = legacyCrypto.lastError
            if (err2 == 0 && encryptedPrivateKey != null) {
                statusMessage = "Post personal key set."
                val encodedPrivateKey = encodeBase64(encryptedPrivateKey)
                val encodedPublicKey = encodeBase64(pair.publicKey)
                val encodedEncryptionKey2 = encodeBase64(encodedEncryptionKey)
                val keySet = EncryptedPersonalKeySet(null, encodedPrivateKey, encodedEncryptionKey2, encodedPublicKey, null)
                when (val result = encryptionApi.postEncryptedKeySet(keySet)) {
                    is ValueHolder -> {
                        // Stores the encrypted key bytes, not their base64 form, with the raw
                        // private and public keys.
                        keyStorage.setEncryptedPersonalEncryptionKey(encodedEncryptionKey)
                        keyStorage.setPersonalPrivateKey(pair.privateKey)
                        keyStorage.setPersonalPublicKey(pair.publicKey)
                        return true
                    }
                    is HttpErrorResult ->
                        if (result.code == HttpURLConnection.HTTP_BAD_REQUEST) {
                            // After a 400 the server's existing key set is fetched and parsed, and
                            // the pair made here is dropped. Any other error, or a missing set,
                            // returns false.
                            when (val getResult = encryptionApi.encryptedKeySet) {
                                is ValueHolder -> {
                                    val savedKeySet = getResult.value
                                    if (savedKeySet != null) {
                                        return parsePersonalKeySet(legacyCrypto, savedKeySet)
                                    }
                                }
                            }
                        }
                }
            } else {
                statusMessage = "Private key encrypt error $err2"
                Timber.e(statusMessage)
            }
        } else {
            statusMessage = "Personal key encrypt error $err"
            Timber.e(statusMessage)
        }
        return false
    }

    /**
     * Runs on the caller's thread, not on the scope. An owner gets the team key from storage, the
     * server or a new one, and shares it. A member without a stored team key pulls it. A team user
     * without personal keys gets the keys marked invalid.
     */
    fun synchronize() {
        try {
            val apiKey = keyStorage.apiKey
            if (apiKey != null) {
                encryptionApi.setApiKey(apiKey)
                val isInTeam = isInTeam()
                // Short-circuiting means team info is requested only for users already found in a
                // team.
                val owner = isInTeam && isTeamOwner(apiKey.username)

                val ownEncryptionKey = keyStorage.personalPublicKey
                val ownPrivateKey = keyStorage.personalPrivateKey

                if (ownPrivateKey != null && ownEncryptionKey != null) {
                    if (owner) {
                        // With a team key already stored, the owner only shares it. The share
                        // result is ignored and no server key is fetched.
                        val teamKey = keyStorage.getTeamKey()
                        if (teamKey != null) {
                            shareTeamKeyWithMembers(teamKey, ownPrivateKey, ownEncryptionKey)
                            return
                        }

                        val result = encryptionApi.encryptedEncryptionKey

                        val existingKey = (result as? ValueHolder<EncryptedEncryptionKey>)?.value
                        when {
                            // A non-empty server key must decrypt. If it doesn't, the thrown
                            // exception reaches the generic catch below and is only reported.
                            existingKey?.encryptedKey?.isNotEmpty() == true -> {
                                if (parseTeamKey(existingKey)) {
                                    val syncTeamKey = keyStorage
                                            .getTeamKey()
                                            ?: throw IllegalStateException("Key storage didn't return the key after success parse.")
                                    shareTeamKeyWithMembers(syncTeamKey, ownPrivateKey, ownEncryptionKey)
                                } else {
                                    throw IllegalStateException("Couldn't decrypt the team encryption key.")
                                }
                            }
                            // A 404 means the team has no key yet, so the owner creates one. If
                            // creation fails, nothing is shared.
                            result is HttpErrorResult && result.code == HttpURLConnection.HTTP_NOT_FOUND -> {
                                if (createTeamEncryptionKey(apiKey.username)) {
                                    val syncTeamKey = keyStorage
                                            .getTeamKey()
                                            ?: throw IllegalStateException("Key storage didn't return the key after success init.")
                                    shareTeamKeyWithMembers(syncTeamKey, ownPrivateKey, ownEncryptionKey)
                                }
                            }
                            else -> Timber.e("Response code on get team encryption key: ${result.code}")
                        }
                    } else if (isInTeam) {
                        // Members pull the key only when none is stored or it is empty. The pull
                        // result is not checked.
                        val memberKey = keyStorage.getTeamKey()
                        if (memberKey == null || memberKey.isEmpty()) {
                            pullTeamMemberKey()
                        }
                    }
                } else if (isInTeam) {
                    // In a team with no personal key pair, the stored keys are flagged invalid.
                    keyStorage.setKeysInvalid(true)
                }
            }
        } catch (ignore: EncryptionException) {
            // EncryptionException marks keys invalid. Every other Exception, including the
            // IllegalStateExceptions above, is reported to the crash reporter and swallowed.
            keyStorage.setKeysInvalid(true)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    /**
     * The stored personal key pair, or null before one is made.
     */
    val keyPair: KeyPair?
        get() {
            // Null as soon as either half is missing from storage.
            val publicKey = keyStorage.personalPublicKey ?: return null
            val privateKey = keyStorage.personalPrivateKey ?: return null
            return KeyPair(publicKey, privateKey)
        }

    fun encryptForTeam(data: ByteArray): ByteArray? {
        // Combines the stored team member public key, the personal private key and the team key.
        val cryptoSystem = Crypto.Systems.ForMember(KeyPair(keyStorage.teamMemberPublicKey, keyStorage.personalPrivateKey),
                keyStorage.getTeamKey())
        val encryptedData = cryptoSystem.encrypt(data)
        // The error is kept for callers to inspect. A non-zero code or a null result yields null.
        lastErrorCode = cryptoSystem.lastErrorAndDispose

        return if (lastErrorCode != 0 || encryptedData == null) {
            null
        } else encryptedData
    }

    /**
     * Needs the personal public key, private key and encryption key. Any missing one gives null,
     * with one log line per missing key.
     */
    fun decryptPersonal(data: ByteArray): ByteArray? {
        val personalPublicKey = keyStorage.personalPublicKey
        val personalPrivateKey = keyStorage.personalPrivateKey
        val personalEncryptionKey = keyStorage.personalEncryptionKey
        if (personalPublicKey != null && personalPrivateKey != null && personalEncryptionKey != null) {
            val cryptoSystem = Crypto.Systems.ForMember(KeyPair(personalPublicKey, personalPrivateKey),
                    personalEncryptionKey)
            // Construction errors are checked before use, and the system is disposed on that early
            // exit.
            if (cryptoSystem.lastError != 0) {
                Timber.e("Decryption: Personal crypto system init error ${cryptoSystem.lastError}")
                cryptoSystem.dispose()
                return null
            }
            val decryptedData = cryptoSystem.decrypt(data)
            // A decrypt error is only logged. The method returns whatever decrypt produced.
            if (cryptoSystem.lastErrorAndDispose != 0) {
                Timber.e("Decryption: Personal crypto system decrypt error ${cryptoSystem.lastError}")
            }
            return decryptedData
        } else {
            if (personalPublicKey == null) {
                Timber.e("Decryption: Personal public key is empty")
            }
            if (personalPrivateKey == null) {
                Timber.e("Decryption: Personal private key is empty")
            }
            if (personalEncryptionKey == null) {
                Timber.e("Decryption: Personal encryption key is empty")
            }
            return null
        }

    }

    fun decryptForTeamMember(data: ByteArray): ByteArray? {
        // Same key combination as encryptForTeam, used for decryption. lastErrorCode is updated in
        // the same way.
        val cryptoSystem = Crypto.Systems.ForMember(KeyPair(keyStorage.teamMemberPublicKey, keyStorage.personalPrivateKey),
                keyStorage.getTeamKey())
        val decryptedData = cryptoSystem.decrypt(data)
        lastErrorCode = cryptoSystem.lastErrorAndDispose

        return if (lastErrorCode != 0 || decryptedData == null) {
            null
        } else decryptedData
    }

    /**
     * Mirrors decryptPersonal, with the same key checks and logging, but encrypts.
     */
    fun encryptPersonal(data: ByteArray): ByteArray? {
        val personalPublicKey = keyStorage.personalPublicKey
        val personalPrivateKey = keyStorage.personalPrivateKey
        val personalEncryptionKey = keyStorage.personalEncryptionKey
        if (personalPublicKey != null && personalPrivateKey != null && personalEncryptionKey != null) {
            val cryptoSystem = Crypto.Systems.ForMember(KeyPair(personalPublicKey, personalPrivateKey),
                    personalEncryptionKey)
            if (cryptoSystem.lastError != 0) {
                Timber.e("Encryption: Personal crypto system init error ${cryptoSystem.lastError}")
                cryptoSystem.dispose()
                return null
            }
            val decryptedData = cryptoSystem.encrypt(data)
            // An encrypt error is only logged. The method returns whatever encrypt produced.
            if (cryptoSystem.lastErrorAndDispose != 0) {
                Timber.e("Encryption: Personal crypto system encrypt error ${cryptoSystem.lastError}")
            }
            return decryptedData
        } else {
            if (personalPublicKey == null) {
                Timber.e("Encryption: Personal public key is empty")
            }
            if (personalPrivateKey == null) {
                Timber.e("Encryption: Personal private key is empty")
            }
            if (personalEncryptionKey == null) {
                Timber.e("Encryption: Personal encryption key is empty")
            }
            return null
        }

    }

    /**
     * Needs at least three bytes and fixed values in the first two. For example, 04 01 00 passes,
     * while 04 01 alone fails on length.
     */
    fun hasValidHeader(data: ByteArray): Boolean {
        return data.size > 2
                && data[0].toInt() == 0x04
                && data[1].toInt() == 0x01
    }


    /**
     * Full first-time setup on the background scope. It loads or creates the personal keys, then
     * handles the team key if the user is an owner, or pulls it if a member. The derived cipher
     * and HMAC keys are stored only when every required step succeeded. Both callbacks are
     * switched to the main thread.
     */
    fun generateEncryption(apiKey: ApiKey, password: String, callback: KeyStoredListener, failCallback: FailCallback) {
        encryptionApi.setApiKey(apiKey)
        scope.launch {
            val salt = decodeBase64(apiKey.base64Salt) + decodeBase64(apiKey.base64HMacSalt)
            var legacyCrypto: CryptoSystem? = null
            statusMessage = "Init legacy encryption"
            try {
                val (cipherKey, hmacKey) = deriveKeys(apiKey, password)

                statusMessage = "Init pw hash"
                legacyCrypto = Crypto.Systems.FromPassword(password.toByteArray(), salt).also {
                    if (it.lastError != 0) {
                        statusMessage = "Pw hash error ${it.lastError}"
                        throw RuntimeException("Create master password CryptoSystem.")
                    }
                }
                var result = true
                // The server key set is parsed only when all three of its fields are non-empty.
                // Otherwise a new pair is made and posted.
                if (apiKey.personalKeySet != null
                        && apiKey.personalKeySet!!.encryptedPrivateKey.isNotEmpty()
                        && apiKey.personalKeySet!!.publicKey.isNotEmpty()
                        && apiKey.personalKeySet!!.encryptedPersonalKey.isNotEmpty()) {
                    statusMessage = "Parse existing key pair"

                    result = parsePersonalKeySet(legacyCrypto, apiKey.personalKeySet!!)
                } else {
                    statusMessage = "Init new key pair"
                    result = createPersonalKeyPair(legacyCrypto)
                }

                statusMessage = "Checking is in team"
                // Read once and used both for membership and for the account's own isOwner flag.
                // synchronize instead compares usernames.
                val bulkAccount = encryptionApi.bulkAccount
                val inTeam = bulkAccount.team != null
                statusMessage = "Requesting team info"
                val isTeamOwner: Boolean = when {
                    inTeam -> {
                        bulkAccount.team?.isOwner == true
                    }
                    else -> false
                }
                // Team steps run only if the personal keys are in place.
                if (result) {
                    if (isTeamOwner) {
                        statusMessage = "Requesting team encryption key"
                        val key = encryptionApi.encryptedEncryptionKey
                        val existingKey = (key as? ValueHolder<EncryptedEncryptionKey>)?.value

                        // An owner succeeds by decrypting a non-empty server key, or by creating
                        // one after a 404. Any other response fails with its code in the status.
                        result = when {
                            existingKey?.encryptedKey?.isNotEmpty() == true -> parseTeamKey(existingKey)
                            key is HttpErrorResult && key.code == HttpURLConnection.HTTP_NOT_FOUND -> createTeamEncryptionKey(apiKey.username)
                            else -> {
                                statusMessage = "Team encryption key response code ${key.code}"
                                false
                            }
                        }
                    } else {
                        if (inTeam) {
                            // A member's pull result is ignored, so a missing team key doesn't
                            // stop setup from succeeding.
                            pullTeamMemberKey()
                        }
                    }
                }

                // The password system is released before storing keys or calling back.
                legacyCrypto.dispose()
                if (result && (!isTeamOwner || result)) {
                    keyStorage.setCryptoKey(cipherKey)
                    keyStorage.setHmacKey(hmacKey)
                    // The callback is moved to the main thread, unlike in reGenerateEncryption.
                    withContext(Dispatchers.Main) {
                        callback.onKeyStored() }
                } else {
                    withContext(Dispatchers.Main) {
                        failCallback.onFailed("Error at the step $statusMessage.")
                    }
                }
            } catch (e: Throwable) {
                // Any throwable is logged and reported, the password system is disposed if it
                // exists, and the failure callback runs on the main thread with the last status.
                Timber.e(e)
                Crashlytics.logException(e)
                legacyCrypto?.dispose()
                withContext(Dispatchers.Main) {
                    failCallback.onFailed("Error at the step $statusMessage.")
                }
            }
        }
    }

    /**
     * The default provider: the key pair comes from Utils.generateKeyPair, and each public key
     * read makes a new encryption key through Utils.generateEncryptionKey.
     */
    internal class DefaultKeyGenerator : KeyPairProvider {
        override fun getKeyPair(): KeyPair {
            return Utils.generateKeyPair()
        }

        override fun getPublicKey(): ByteArray {
            return Utils.generateEncryptionKey()
        }
    }

    companion object {

        fun encodeBase64(buffer: ByteArray): String {

            // Android's DEFAULT flag adds line breaks to the encoded text.
            return Base64.encodeToString(buffer, android.util.Base64.DEFAULT)
        }

        fun decodeBase64(message: String): ByteArray {

            // DEFAULT decoding skips whitespace and throws IllegalArgumentException on malformed
            // input.
            return Base64.decode(message, Base64.DEFAULT)
        }
    }

}
