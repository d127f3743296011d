/*
 * Shows the stored details of one used host from connection history and lets the user reconnect to
 * it. The host arrives as a Parcelable in the fragment arguments and is read in onCreateView, so
 * onViewCreated can then fill the screen from it. Fixed rows are set directly, while the alias,
 * status, error, time, date and environment rows follow LiveData on HistoryItemViewModel.
 * Reconnect starts a terminal session, and its state callbacks and event-bus events refill the
 * view model and restore the reconnect button and menu items, with bus delivery limited to the
 * span between onStart and onStop.
 */
package com.server.auditor.ssh.client.history

import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valmenex.termius.libtermius.wrappers.SessionManager
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager
import com.server.auditor.ssh.client.IdResources
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.callbacks.CountProvider
import com.server.auditor.ssh.client.session.ConnectionListener
import com.server.auditor.ssh.client.models.UsedHost
import com.server.auditor.ssh.client.models.connections.ConnectionType
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties
import com.server.auditor.ssh.client.models.properties.LocalProperties
import com.server.auditor.ssh.client.session.model.ConnectionRecord
import com.server.auditor.ssh.client.ui.BooleanFlag
import com.server.auditor.ssh.client.ui.layout.ScrollBgLayoutFragment
import com.server.auditor.ssh.client.utils.ConnectionUtils
import com.server.auditor.ssh.client.utils.EventBusHolder
import com.server.auditor.ssh.client.utils.ThemeUtils
import com.server.auditor.ssh.client.widget.editors.EnvironmentVariablesEditorLayout
import org.greenrobot.eventbus.Subscribe

/**
 * Argument keys shared by putArguments, which writes both values, and by onCreateView and
 * sendResultReceiver, which read them back.
 */
private const val CONNECTION_BUNDLE_KEY = "connection_bundle"
private const val RESULT_RECEIVER_BUNDLE_KEY = "result_receiver_bundle"

class HistoryDetailsFragment : ScrollBgLayoutFragment(), CountProvider {

    /**
     * The reconnect action view and the two menu items stay null until onCreateOptionsMenu runs
     * setupMenu, so every use of them goes through safe calls.
     */
    private var reconnectImageView: ImageView? = null
    private var addToHostMenuItem: MenuItem? = null
    private var deleteMenuItem: MenuItem? = null
    /**
     * Assigned in onCreateView from the arguments; reading it before then, or when the fragment
     * has no arguments, throws.
     */
    private lateinit var currentUsedHost: UsedHost
    /**
     * Starts as the history record's id and is replaced by the session id reported in
     * connectSession's callback. The event handlers look up the active connection by this value,
     * and zero makes onSessionConnected ignore every event.
     */
    private var connectionId: Long = 0
    private lateinit var historyItemViewModel: HistoryItemViewModel
    /**
     * Spin played on the reconnect icon while a connection is being made; it repeats without end,
     * so it stops only when clearAnimation is called.
     */
    private lateinit var reconnectRotation: Animation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model and animation are created only when the fragment is attached to an
        // activity; otherwise these lateinit fields stay unset and any later access throws.
        activity?.let {
            historyItemViewModel = ViewModelProviders.of(this).get(HistoryItemViewModel::class.java)

            reconnectRotation = AnimationUtils.loadAnimation(it, R.anim.rotate_reconnect).apply {
                repeatCount = Animation.INFINITE
            }
        }
        // Needed so onCreateOptionsMenu is called and the reconnect, add and delete items exist.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fills the view model's LiveData from the history record; currentUsedHost must already be
        // set, which holds because onCreateView runs first.
        historyItemViewModel.populate(TermiusApplication.getTermiusAppContext(), currentUsedHost)
        // Environment variables are parsed into name and value pairs and joined one per line, so
        // pairs (A, 1) and (B, 2) become "A=1\nB=2". If parsing yields nothing, the header keeps
        // whatever populate left; an empty string sets it to null.
        if (!TextUtils.isEmpty(currentUsedHost.safeSshProperties.environmentVariables)) {
            val builder = StringBuilder()
            for (variable in EnvironmentVariablesEditorLayout.parseVariables(currentUsedHost.safeSshProperties.environmentVariables)) {
                if (builder.isNotEmpty()) {
                    builder.append("\n")
                }
                builder.append(variable.first).append("=").append(variable.second)
            }
            if (!TextUtils.isEmpty(builder)) {
                historyItemViewModel.header.value = builder.toString()
            }
        } else {
            historyItemViewModel.header.value = null
        }

        // SSH and Telnet both fill the same remote properties slot, and local connections fill
        // only localProps. Any other type leaves both null, which hides the port, user, password,
        // proxy and path rows below.
        var sshProps: ConnectionRemoteProperties? = null
        var localProps: LocalProperties? = null
        if (currentUsedHost.type == ConnectionType.ssh) {
            sshProps = currentUsedHost.sshProperties
        } else if (currentUsedHost.type == ConnectionType.telnet) {
            sshProps = currentUsedHost.telnetProperties
        } else if (currentUsedHost.type == ConnectionType.local) {
            localProps = currentUsedHost.localProperties
        }

        if (localProps == null) {
            requireView().findViewById<LinearLayout>(IdResources.local_properties_path_layout).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(IdResources.local_properties_path_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(IdResources.local_properties_path_value).text = localProps.localPath
        }

        if (currentUsedHost.safeSshProperties.isUseMosh) {
            requireView().findViewById<LinearLayout>(IdResources.mosh_command_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(IdResources.mosh_command_value).text = currentUsedHost.safeSshProperties.moshServerCommand
        } else {
            requireView().findViewById<LinearLayout>(IdResources.mosh_command_layout).visibility = View.GONE
        }

        // LiveData hands an observer the current value once the fragment is active, so the header
        // set above is shown even though this observer is added after it. A null or empty value
        // hides the whole row instead of showing a blank one.
        historyItemViewModel.header.observe(this, Observer<String> { value ->
            if (value == null || value.isEmpty()) {
                requireView().findViewById<LinearLayout>(IdResources.environment_variables_layout).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(IdResources.environment_variables_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(IdResources.environment_variables_value).text = value
            }
        })
        historyItemViewModel.title.observe(this, Observer<CharSequence> { value ->
            requireView().findViewById<TextView>(IdResources.alias_value).text = value
        })
        historyItemViewModel.errorMessage.observe(this, Observer<String> { value ->
            if (value == null || value.isEmpty()) {
                requireView().findViewById<LinearLayout>(IdResources.error_message_layout).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(IdResources.error_message_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(IdResources.error_message_value).text = value
            }
        })
        historyItemViewModel.status.observe(this, Observer<String> { value ->
            requireView().findViewById<TextView>(IdResources.status_value).text = value
        })
        historyItemViewModel.time.observe(this, Observer<String> { value ->
            if (value == null || value.isEmpty()) {
                requireView().findViewById<LinearLayout>(IdResources.connection_time_layout).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(IdResources.connection_time_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(IdResources.connection_time_value).text = value
            }
        })
        historyItemViewModel.relativeDate.observe(this, Observer<String> { value ->
            if (value == null || value.isEmpty()) {
                requireView().findViewById<LinearLayout>(IdResources.relative_date_layout).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(IdResources.relative_date_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(IdResources.relative_date_value).text = value
            }
        })

        // Local sessions have no remote address, so the host row is hidden for them whatever the
        // host field holds.
        if (currentUsedHost.type != ConnectionType.local) {
            if (!TextUtils.isEmpty(currentUsedHost.host)) {
                requireView().findViewById<LinearLayout>(IdResources.host_address_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(IdResources.host_address_value).text = currentUsedHost.host
            } else {
                requireView().findViewById<LinearLayout>(IdResources.host_address_layout).visibility = View.GONE
            }
        } else {
            requireView().findViewById<LinearLayout>(IdResources.host_address_layout).visibility = View.GONE
        }
        // A null name, from a missing or unlisted type, hides the protocol row.
        val typeName = getProtocolName(currentUsedHost)
        if (typeName == null || typeName.isEmpty()) {
            requireView().findViewById<LinearLayout>(IdResources.protocol_name_layout).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(IdResources.protocol_name_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(IdResources.protocol_name_value).text = typeName

        }
        // portOrDefaultValue is shown whenever remote properties exist, so the port row appears
        // even when no port was saved.
        if (sshProps != null) {
            requireView().findViewById<LinearLayout>(IdResources.port_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(IdResources.port_value).text = sshProps.portOrDefaultValue.toString()
            val user = sshProps.user
            if (user == null || user.isEmpty()) {
                requireView().findViewById<LinearLayout>(IdResources.username_layout).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(IdResources.username_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(IdResources.username_value).text = sshProps.user
            }
            val password = sshProps.password
            if (password == null || password.isEmpty()) {
                requireView().findViewById<LinearLayout>(IdResources.password_layout).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(IdResources.password_layout).visibility = View.VISIBLE
                // Only the masked form returned by maskPassword reaches the view, never the stored
                // password.
                requireView().findViewById<TextView>(IdResources.password_mutated_value).text = ConnectionUtils.maskPassword(sshProps.password)
            }
            if (sshProps.proxy != null) {
                requireView().findViewById<LinearLayout>(IdResources.proxy_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(IdResources.proxy_value).text = sshProps.proxy.toString()
            } else {
                requireView().findViewById<LinearLayout>(IdResources.proxy_layout).visibility = View.GONE
            }
        } else {
            requireView().findViewById<LinearLayout>(IdResources.port_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(IdResources.username_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(IdResources.password_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(IdResources.proxy_layout).visibility = View.GONE
        }
    }

    /**
     * SSH with mosh turned on gives the localized mosh string. Plain SSH, Telnet and local give
     * the enum's text, and a null or any other type gives null.
     */
    private fun getProtocolName(usedHost: UsedHost): String? {
        val connectionType = usedHost.type ?: return null
        return when (connectionType) {
            ConnectionType.ssh -> {
                if (usedHost.safeSshProperties.isUseMosh) {
                    getString(R.string.mosh)
                } else {
                    ConnectionType.ssh.toString()
                }
            }
            ConnectionType.local -> {
                usedHost.type.toString()
            }
            ConnectionType.telnet -> {
                usedHost.type.toString()
            }
            else -> null
        }
    }

    /**
     * setupMenu captures the menu items before the superclass call, so the reconnect field and
     * both item fields are ready once the menu is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.connection_editor_menu, menu)
        setupMenu(menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun setupMenu(menu: Menu) {
        val reconnectMenuItem = menu.findItem(R.id.reconnect)
        addToHostMenuItem = menu.findItem(R.id.add_to_host)
        deleteMenuItem = menu.findItem(R.id.delete)
        // The reconnect item gets a custom image view as its action view, so taps go to the
        // listener set below rather than to onOptionsItemSelected, and the icon itself can spin.
        reconnectMenuItem.setActionView(R.layout.reconnect_image_view)

        reconnectImageView = reconnectMenuItem.actionView as ImageView

        reconnectImageView?.apply {
            setImageDrawable(reconnectMenuItem.icon)
            setOnClickListener(this@HistoryDetailsFragment::onReconnectClickListener)
        }
        ThemeUtils.setMenuIconsColorForTheme(menu, false)
    }

    /**
     * Starts the spin and removes the click listener so repeated taps cannot start more sessions.
     * It also disables the add and delete items until showReconnectButton or onStop restores them.
     */
    private fun onReconnectClickListener(view: View) {
        view.startAnimation(reconnectRotation)
        reconnectImageView?.setOnClickListener(null)
        addToHostMenuItem?.isEnabled = false
        deleteMenuItem?.isEnabled = false
        connectSession()
    }
    /**
     * The host is read before inflating so onViewCreated can use it. The BooleanFlag(false) posted
     * here is matched by BooleanFlag(true) in onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        arguments?.let { args ->
            val connection: Parcelable = args.getParcelable(CONNECTION_BUNDLE_KEY)
            currentUsedHost = connection as UsedHost
            connectionId = currentUsedHost.id
        }

        val rootView = inflater.inflate(R.layout.history_details_fragment, container, false)
        EventBusHolder.getEventBus().post(BooleanFlag(false))
        return setColoredBackground(rootView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHolder.getEventBus().post(BooleanFlag(true))
    }

    @Subscribe
    fun onSessionConnected(event: ConnectionRecord) {
        val port = event.port
        // Acts only when a connection id is known and equals the event's port. It then refreshes
        // the view model from the active connection, restores the reconnect button unless that
        // connection is still connecting, and pops the back stack. activity!! throws if the
        // fragment is detached.
        if (connectionId > 0 && connectionId == port.toLong()) {
            SessionManager.getInstance().getActiveConnection(connectionId.toInt())?.apply {
                if (connectionStatus != ConnectionStatus.connecting) {
                    showReconnectButton()
                }
                historyItemViewModel.populate(TermiusApplication.getTermiusAppContext(), this)
            }
            activity!!.supportFragmentManager.popBackStack()
        }
    }

    @Subscribe
    fun onHistoryUpdated(event: HistoryUpdatedEvent) {
        // Same refresh as onSessionConnected, but the screen stays open; nothing happens when no
        // active connection has this id.
        SessionManager.getInstance().getActiveConnection(connectionId.toInt())?.apply {
            if (connectionStatus != ConnectionStatus.connecting) {
                showReconnectButton()
            }
            historyItemViewModel.populate(TermiusApplication.getTermiusAppContext(), this)
        }
    }

    /**
     * Events arrive only between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()
        EventBusHolder.getEventBus().register(this)
    }

    override fun onStop() {
        // onStop also reattaches the click listener and stops the spin, so the button is usable
        // again when the fragment returns.
        EventBusHolder.getEventBus().unregister(this)
        reconnectImageView?.apply {
            setOnClickListener(this@HistoryDetailsFragment::onReconnectClickListener)
            clearAnimation()
        }
        super.onStop()
    }

    /**
     * Undoes what onReconnectClickListener changed: it stops the spin, reattaches the listener and
     * re-enables both menu items.
     */
    private fun showReconnectButton() {
        reconnectImageView?.apply {
            clearAnimation()
            setOnClickListener(this@HistoryDetailsFragment::onReconnectClickListener)
        }
        addToHostMenuItem?.isEnabled = true
        deleteMenuItem?.isEnabled = true
    }

    /**
     * Both handled branches return true. The delete item opens the delete dialog through
     * onAddToHostSelected, and the add-to-host item calls sendResultReceiver.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.delete -> onAddToHostSelected()
            R.id.add_to_host -> sendResultReceiver()
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun sendResultReceiver(): Boolean {
        // Sends result code 0 with no data to the receiver passed to newInstance. arguments!!
        // throws if the fragment was built without arguments, and a missing receiver means nothing
        // is sent.
        arguments!!.getParcelable<ResultReceiver>(RESULT_RECEIVER_BUNDLE_KEY)?.send(0, null)
        return true
    }

    /**
     * Starts a terminal session for the stored host, but only while attached to an activity. Each
     * state change refreshes the view model from the active connection with the reported id and
     * stores that id in connectionId, which the event handlers then use to find the session.
     */
    private fun connectSession() {
        activity?.let {
            TerminalConnectionManager.startTerminalSession(it, currentUsedHost, object: ConnectionListener {
                override fun onStateChanged(id: Int) {
                    historyItemViewModel.populate(TermiusApplication.getTermiusAppContext(), SessionManager.getInstance().getActiveConnection(id))
                    connectionId = id.toLong()
                }
            })
        }
    }

    private fun onAddToHostSelected(): Boolean {
        HistoryUtils.showDeleteDialog(this, currentUsedHost)
        return true
    }

    /**
     * newInstance builds the fragment with both arguments that onCreateView and sendResultReceiver
     * expect to find.
     */
    companion object Factory {
        fun newInstance(usedHost: UsedHost, resultReceiver: ResultReceiver): Fragment {
            val fragment = HistoryDetailsFragment()
            putArguments(fragment, usedHost, resultReceiver)
            return fragment
        }

        private fun putArguments(fragment: Fragment, usedHost: UsedHost, receiver: ResultReceiver): Fragment {
            val args = Bundle().apply {
                putParcelable(CONNECTION_BUNDLE_KEY, usedHost)
                putParcelable(RESULT_RECEIVER_BUNDLE_KEY, receiver)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Returns the string resource id R.string.connect_to rather than a count of items.
     */
    override fun getCount(): Int {
        return R.string.connect_to
    }
}
