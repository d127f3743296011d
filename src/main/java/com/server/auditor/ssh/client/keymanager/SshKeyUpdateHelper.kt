/*
 * Saves an SSH key from the key manager screen and returns it to the caller. A non-cancelable
 * progress dialog is shown first. A database model is then built on a background dispatcher,
 * stamped with the current time, given a key type when it has none, and sent as a new item or an
 * edit through the API adapter. After that, a refresh broadcast is sent and the model is put into
 * the activity's intent. Back on the main thread, the result is set, the activity finishes and a
 * full sync starts.
 */
package com.server.auditor.ssh.client.keymanager

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valmenex.terminal.transport.ssh.keys.KeyType
import com.valmenex.termius.libtermius.Keygen
import com.valmenex.termius.libtermius.SshKey
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.database.models.SshKeyDBModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SshKeyUpdateHelper {

    /**
     * Declared as a member extension, so it can only be called where a SshKeyUpdateHelper is the
     * dispatch receiver; action decides whether storeKey posts or puts.
     */
    fun SshKeyManagerChangeActivity.continueCreating(action: String, keyId: Long, title: String, publicKey: String, privateKey: String, passphrase: String) {
        val dialog = ProgressDialog(this).apply {
            setTitle(this@continueCreating.resources.getString(R.string.title_progressdialog_key_updating))
            setMessage(this@continueCreating.resources.getString(R.string.progressdialog_key_updating))
            // The dialog can't be dismissed by back or outside taps, so the user waits for the
            // save to finish.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }

        val job = Job()
        val mainScope = CoroutineScope(Dispatchers.Main + job)

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)

        mainScope.launch {
            // Key parsing and adapter calls run off the main thread; setResult and finish wait
            // until this block returns, so the returned intent already holds the saved model.
            withContext(Dispatchers.Default) {
                val keyDBModel = SshKeyDBModel(title, passphrase, privateKey, publicKey)
                // Locale.ENGLISH keeps the digits and pattern fixed whatever the device locale;
                // the same string is reused for the edit path.
                val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())
                keyDBModel.dateTime = currentTime
                // The type is resolved only when the model has none or has NONE; a type already
                // set is kept.
                if (keyDBModel.keyType == null || keyDBModel.keyType == KeyType.NONE.name) {
                    keyDBModel.keyType = resolveKeyType(keyDBModel.privateKey, keyDBModel.passphrase).name
                }
                storeKey(action, keyId, keyDBModel, currentTime)

                localBroadcastManager.sendBroadcast(Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS"))
                intent.putExtra("extra_key", keyDBModel)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()

            // Sync starts only after the key was stored and the activity finished.
            AdapterRegistry.getInstance().syncServiceHelper.startFullSync()
        }
    }

    /**
     * Actions "new", "import" and ACTION_VIEW create a server item; "edit" updates one; any other
     * action stores nothing.
     */
    private fun storeKey(action: String, keyId: Long, keyDBModel: SshKeyDBModel, currentTime: String) {
        if (action == "new" || action == "import" || action == Intent.ACTION_VIEW) {
            AdapterRegistry.getInstance().sshKeyApiAdapter.postItem(keyDBModel)
        } else if (action == "edit") {
            val apiAdapter = AdapterRegistry.getInstance().sshKeyApiAdapter
            val dbAdapter = AdapterRegistry.getInstance().sshKeyDBAdapter
            // keyId must name an existing stored SshKeyDBModel, otherwise this cast throws.
            val dbModel = dbAdapter.getItemByLocalId(keyId) as SshKeyDBModel
            keyDBModel.idInDatabase = keyId
            // The server id and update time come from the stored row, so the put targets the same
            // record.
            keyDBModel.setIdOnServer(dbModel.idOnServer)
            keyDBModel.dateTime = currentTime
            keyDBModel.updatedAtTime = dbModel.updatedAtTime
            apiAdapter.putItem(keyDBModel)
        }
    }

    /**
     * There are three ways to get the type: parse an unencrypted key, parse an encrypted key whose
     * passphrase matches, or guess from the text.
     */
    private fun resolveKeyType(privateKey: String, passphrase: String?): KeyType {
        return if (!Keygen.checkPrivateKeyEncrypted(privateKey)) {
            val sshKey: SshKey = Keygen.resetPrivateKeyPassword(privateKey, null, null)
            // libtermius type codes: 0 RSA, 1 DSA, 2 ECDSA, 3 ED25519
            when (sshKey.type) {
                0 -> KeyType.RSA
                1 -> KeyType.DSA
                2 -> KeyType.ECDSA
                3 -> KeyType.ED25519
                else -> KeyType.NONE
            }
        } else if (Keygen.checkPrivateKeyEncryptedWithPassword(privateKey, passphrase)) {
            val sshKey: SshKey = Keygen.resetPrivateKeyPassword(privateKey, passphrase, null)
            when (sshKey.type) {
                0 -> KeyType.RSA
                1 -> KeyType.DSA
                2 -> KeyType.ECDSA
                3 -> KeyType.ED25519
                else -> KeyType.NONE
            }
        } else {
            // Key can't be decrypted: guess the type from the key text
            when {
                privateKey.contains("begin rsa", ignoreCase = true) ||
                        (privateKey.contains("putty", ignoreCase = true) && privateKey.contains("ssh-rsa", ignoreCase = true)) -> KeyType.RSA
                privateKey.contains("begin ec", ignoreCase = true) ||
                        privateKey.contains("ecdsa", ignoreCase = true) -> KeyType.ECDSA
                privateKey.contains("begin openssh", ignoreCase = true) ||
                        privateKey.contains("ssh-ed25519", ignoreCase = true) -> KeyType.ED25519
                else -> KeyType.DSA
            }
        }
    }
}
