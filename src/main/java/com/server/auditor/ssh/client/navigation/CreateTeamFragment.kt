/*
 * Collects an email address for team creation and passes it to the hosting activity through
 * StringCallback.onResult. The text field is mirrored into an activity-scoped SearchViewModel, and
 * its query is the value sent. Three paths submit: the keyboard done action and the send button,
 * both of which ignore an empty field, and the responsible button, which sends the stored API
 * key's username instead. onCreateView must run first, because it sets both the view model and the
 * listener that onViewCreated uses.
 */
package com.server.auditor.ssh.client.navigation

import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.server.auditor.ssh.client.IdResources
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.utils.SimpleTextWatcher
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics

class CreateTeamFragment : Fragment() {
    /**
     * Scoped to the hosting activity, so the query outlives this fragment's view and is shared by
     * any new instance of the fragment in that activity.
     */
    private lateinit var viewModel: SearchViewModel
    private var listener: StringCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.let { viewModel = ViewModelProviders.of(it).get(SearchViewModel::class.java) }

        // A null activity also fails this check, so the throw keeps onViewCreated from reaching
        // the lateinit view model or a null listener.
        if (activity !is StringCallback) throw IllegalStateException(
                "Incorrect using of fragment, activity has no implemented the TeamCreationInterface")
        listener = activity as StringCallback

        return inflater.inflate(R.layout.create_new_team_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val emailField = requireView().findViewById<TextInputEditText>(IdResources.managers_email_field)
        emailField.setText(viewModel.query)
        // Registered after setText, so restoring the saved query does not trigger a write back.
        emailField.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                super.afterTextChanged(editable)
                // Skips the write when the text already equals the query; a null editable stores
                // an empty string.
                if (editable == null || editable.toString() != viewModel.query) {
                    viewModel.query = editable?.toString() ?: ""
                }
            }
        })
        emailField.setOnEditorActionListener { v, actionId, event ->
            val pressedKeyCode = event?.action ?: KeyEvent.ACTION_DOWN
            if (pressedKeyCode == KeyEvent.ACTION_DOWN) {
                if (actionId and EditorInfo.IME_ACTION_DONE != 0 || actionId == EditorInfo.IME_NULL) {
                    v.clearFocus()
                    // With an empty field the action is consumed and focus is cleared, but nothing
                    // is sent.
                    if (emailField.text == null || emailField.text?.length == 0) {
                        return@setOnEditorActionListener true
                    } else {
                        listener?.onResult(viewModel.query)
                        return@setOnEditorActionListener true
                    }
                }
            }

            return@setOnEditorActionListener false
        }
        requireView().findViewById<MaterialButton>(IdResources.send_invite_button).setOnClickListener {
            // Same empty check as the keyboard path, so the analytics call below fires only when
            // something is sent.
            if (emailField.text == null || emailField.text?.length == 0) return@setOnClickListener

            AnalyticsTracker.getAvoAnalytics().validateByOwner(AvoAnalytics.ByOwnerFlag.NO)
            listener?.onResult(viewModel.query)
        }
        requireView().findViewById<AppCompatTextView>(IdResources.i_am_responsible_button).setOnClickListener {

            AnalyticsTracker.getAvoAnalytics().validateByOwner(AvoAnalytics.ByOwnerFlag.YES)

            // Replaces the typed email with the stored API key's username, or an empty string when
            // no key exists; this path has no empty check, and the visible field text is left
            // unchanged.
            val apiKey = TermiusStorage.getInstance().apiKey
            viewModel.query = apiKey?.username ?: ""
            listener?.onResult(viewModel.query)
        }

        requireView().findViewById<ImageView>(IdResources.back_button).setOnClickListener {
            activity?.finish()
        }
    }
}
