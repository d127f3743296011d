/*
 * Lists team members' public keys fetched from a key-sync service, with pull-to-refresh.
 * onViewCreated binds a RecyclerView adapter and observes TeamPublicKeyViewModel.teamPublicKeys.
 * requestMemberPublicKeys fetches on an IO coroutine and posts the result into that LiveData,
 * whose observer replaces the adapter's list on the main thread. A fetch starts on every onResume
 * and every swipe, which relies on onViewCreated having already run. The spinner is switched off
 * both by the observer and by the fetch's own cleanup.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.crypto.KeySyncClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class TeamKeyManagementFragment : Fragment() {
    /**
     * Assigned in onViewCreated; the fetch coroutine reads it, which works because onResume always
     * comes after onViewCreated.
     */
    private lateinit var viewModel: TeamPublicKeyViewModel

    private fun setupToolbar() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Team public keys"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.arrow_left_float_light)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
    }

    private fun requestMemberPublicKeys() {
        // The spinner is turned on synchronously on the main thread before any background work
        // starts.
        val refresher = requireView().findViewById<SwipeRefreshLayout>(R.id.keys_swipe_refresh_layout)
        refresher.isRefreshing = true
        // The job is not tied to the fragment, so the coroutine can outlive the view; that is why
        // later view access uses view?.
        var job = SupervisorJob()
        // Each call runs on the shared IO dispatcher.
        CoroutineScope(Dispatchers.IO + job).launch {
            // Without an API key no request is made; the spinner is simply stopped.
            val apiKey = TermiusStorage.getInstance().getApiKey()
            if (apiKey == null) {
                withContext(Dispatchers.Main) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.keys_swipe_refresh_layout)?.isRefreshing = false
                }
                return@launch
            }
            // A new client is built for each request and must be given the key before the fetch.
            val client = KeySyncClient()
            client.setApiKey(apiKey)
            try {
                // The network call runs on an IO thread; the view model is updated from here,
                // off the main thread.
                val response = client.teamMemberPublicKeys
                // postValue hands the response to the main thread; if two posts land before it is
                // delivered, only the later one reaches the observer.
                viewModel.teamPublicKeys.postValue(response)
            } catch (ex: Exception) {
                // Failures are only logged, so the list keeps whatever it showed before.
                Timber.e(ex)
            } finally {
                // The spinner is reset on the main thread whatever the outcome; nothing is done
                // if the view was destroyed meanwhile.
                withContext(Dispatchers.Main) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.keys_swipe_refresh_layout)?.isRefreshing = false
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.team_key_management_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Refetches each time the screen becomes active again, including on return from another
        // screen.
        requestMemberPublicKeys()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this)[TeamPublicKeyViewModel::class.java]
        setupToolbar()

        val adapter = PublicKeyListAdapter()
        val recycler = requireView().findViewById<RecyclerView>(R.id.keys_recycler)
        recycler.adapter = adapter
        recycler.layoutManager = LinearLayoutManager(activity)

        val refresher = requireView().findViewById<SwipeRefreshLayout>(R.id.keys_swipe_refresh_layout)
        // A swipe goes through the same path, which sets the spinner on again itself.
        refresher.setOnRefreshListener { requestMemberPublicKeys() }

        viewModel.teamPublicKeys.observe(this, Observer {
            requireView().findViewById<SwipeRefreshLayout>(R.id.keys_swipe_refresh_layout).isRefreshing = false
            adapter.items.clear()
            // Each emission replaces the whole list: three keys followed by a response with two
            // leaves two rows. The !! throws if a null value was posted.
            adapter.items.addAll(it!!.objects)
            // Redraws every row, because the list was replaced wholesale.
            adapter.notifyDataSetChanged()
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
