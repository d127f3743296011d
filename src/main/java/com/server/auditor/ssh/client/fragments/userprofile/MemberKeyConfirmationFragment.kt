/*
 * Shows the user's personal public key and its SHA-256 fingerprint, both as single-line Base64
 * text. onViewCreated sets up the toolbar, reads the key from storage, hashes it and fills the
 * text views, then queues work for the QR image view on a single-thread dispatcher. That
 * dispatcher belongs to the fragment instance rather than its view, so it survives view recreation
 * and is closed only in onDestroy.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.security.MessageDigest
import java.util.concurrent.Executors

class MemberKeyConfirmationFragment : Fragment() {
    /**
     * One worker thread wrapped as a coroutine dispatcher, so anything launched on it runs one
     * task at a time, in order.
     */
    private val scope = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    /**
     * Calls requireView, so it must run only after onCreateView has returned a view; the cast
     * throws ClassCastException if the host activity is not an AppCompatActivity.
     */
    private fun setupToolbar() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Team public keys"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.arrow_left_float_light)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.member_key_confirmation_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vmProvider = ViewModelProviders.of(this)
        val vmPlaceholder = vmProvider[PlaceholderViewModel::class.java]
        setupToolbar()
        // With no stored key, setup ends here and the key, fingerprint and link views keep their
        // inflated contents.
        val pkey = TermiusStorage.getInstance().getPersonalPublicKey() ?: return
        val txtPubkey = requireView().findViewById<TextView>(R.id.public_key_text_view)
        // NO_WRAP keeps the text on one line; a 32-byte key, for example, becomes 44 characters.
        txtPubkey.text = Base64.encodeToString(pkey, (Base64.NO_WRAP))
        val digest = MessageDigest.getInstance("SHA-256")
        if (digest == null) {
            return
        }
        // SHA-256 always gives 32 bytes, so the fingerprint text is 44 characters ending in one
        // '=' pad.
        val providedDigestAsBytes = digest.digest(pkey)
        val txtFingerprint = requireView().findViewById<TextView>(R.id.fingerprint_text_view)
        txtFingerprint.text = Base64.encodeToString(providedDigestAsBytes, (Base64.NO_WRAP))
        val providedDigestAsString = Base64.encodeToString(providedDigestAsBytes, (Base64.NO_WRAP))

        val link = ""
        val txtLink = requireView().findViewById<TextView>(R.id.link_text_view)
        txtLink.text = link

        val imgQR = requireView().findViewById<ImageView>(R.id.qr_code_image_view)
        // post queues the block to run later on the main thread instead of inside onViewCreated.
        imgQR.post {
            var job = SupervisorJob()
            // Each post gets its own SupervisorJob, not linked to the fragment, combined with the
            // single-thread dispatcher.
            CoroutineScope(scope + job).launch {

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shuts down the executor behind the dispatcher; it belongs to the fragment, not its view,
        // so it is not closed in onDestroyView.
        scope.close()
    }
}
