/*
 * Shows the user's S3 buckets in a swipe-refreshable grid and hands a tapped bucket to a selection
 * listener. In onCreate the fragment gets a presenter scoped to itself and attaches itself as its
 * view, and it reads stored AWS credentials from a view model scoped to the activity. onCreateView
 * builds the layout and the empty hint, onViewCreated wires the refresh control and the grid, and
 * onResume asks the presenter to load buckets when credentials are present. The presenter answers
 * through showBuckets or showEmptyState, which replace the adapter items and stop the spinner. The
 * forget-credentials menu item clears the credentials and swaps this screen for
 * AmazonBucketsFragment.
 */
package com.server.auditor.ssh.client.aws.buckets

import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.server.auditor.ssh.client.IdResources
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout
import com.server.auditor.ssh.client.fragments.hostngroups.GridSpacingDecoration
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener
import com.server.auditor.ssh.client.fragments.hostngroups.z0.HostPickerFragment
import com.server.auditor.ssh.client.models.HostBucketWrapper
import com.server.auditor.ssh.client.ui.EmptyHintPresenter
import com.server.auditor.ssh.client.ui.GridColumnController

class S3BucketsFragment2 : Fragment(), BucketsContract.BucketsView, GroupItemListener {

    /**
     * Shows or hides the empty hint; its views are bound only if onCreateView finds the empty
     * container.
     */
    private val loadingStateController = EmptyHintPresenter()
    private val recyclerViewHelper = GridColumnController()
    /**
     * Held only in this field, set by createInstance; when null, taps on buckets do nothing.
     */
    private var bucketSelectionListener: HostPickerFragment.BucketSelectListener? = null
    private lateinit var s3BucketsPresenter: BucketsContract
    private lateinit var adapter: BucketsAdapter
    private lateinit var awsCredentialsViewModel: AwsImportViewModel

    /**
     * Pull-to-refresh asks the presenter to reload; the spinner is turned off again by showBuckets
     * or showEmptyState.
     */
    private val refreshListener = object : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            s3BucketsPresenter.reload()
        }

    }
    private val emptyLayoutResId = R.layout.buckets_empty_layout

    companion object Factory {
        fun createInstance(listener: HostPickerFragment.BucketSelectListener?): S3BucketsFragment2 {
            val fragment = S3BucketsFragment2()
            fragment.bucketSelectionListener = listener
            return fragment
        }
    }

    /**
     * Needs the view to exist, so it is called from onViewCreated. It also assigns the lateinit
     * adapter, which showBuckets, showEmptyState and onItemClick depend on.
     */
    private fun setupRecyclerView() {
        val itemSpaceHorizontal = resources.getDimensionPixelSize(R.dimen.horizontal_space_grid)
        val itemSpaceVertical = resources.getDimensionPixelSize(R.dimen.vertical_space_grid)
        requireView().findViewById<RecyclerView>(IdResources.recycler_view).addItemDecoration(
            GridSpacingDecoration(itemSpaceHorizontal, itemSpaceVertical)
        )
        val padding = resources.getDimension(R.dimen.recycler_padding_right_left).toInt()
        requireView().findViewById<RecyclerView>(IdResources.recycler_view).setPadding(
            padding,
            padding,
            padding,
            padding
        )

        adapter = BucketsAdapter(this)
        // Attached here and detached in onDestroyView, so each view the fragment creates gets one
        // attach and one detach.
        recyclerViewHelper.attach(
            activity,
            requireView().findViewById<RecyclerView>(IdResources.recycler_view)
        )
        requireView().findViewById<RecyclerView>(IdResources.recycler_view).itemAnimator =
            DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(IdResources.recycler_view).adapter = adapter
    }

    /**
     * Replaces the activity's container with AmazonBucketsFragment, passing the same listener on.
     * The !! throws if the fragment is no longer attached to an activity.
     */
    private fun openBucketDetails() {
        activity!!.supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, AmazonBucketsFragment.newInstance(bucketSelectionListener))
            .commit()
    }

    /**
     * Clears the list and shows the empty hint, then stops the refresh spinner.
     */
    override fun showEmptyState() {
        adapter.getItems().clear()
        adapter.notifyDataSetChanged()
        loadingStateController.updateVisibility(true, null)
        requireView().findViewById<MultiSwipeRefreshLayout>(IdResources.swipeRefreshLayout).isRefreshing = false
    }

    override fun hideProgress() {
        loadingStateController.updateVisibility(false, null)
        requireView().findViewById<MultiSwipeRefreshLayout>(IdResources.swipeRefreshLayout).isRefreshing = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to this fragment, so the presenter outlives view recreation; attachView registers
        // the fragment to receive its callbacks.
        s3BucketsPresenter = ViewModelProviders.of(this).get(BucketsPresenter::class.java)
        s3BucketsPresenter.attachView(this)

        // Scoped to the activity, so the credentials are shared with other fragments in that
        // activity. The field stays unset if no activity is attached at this point.
        activity?.let {
            awsCredentialsViewModel = ViewModelProviders.of(it).get(AwsImportViewModel::class.java)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.aws_import_menu, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.grid_view_layout, container, false)
        // The grid layout holds a content frame; the recycler layout is inflated into it, and the
        // empty layout goes into that layout's empty container.
        val fragmentContainer = view.findViewById<View>(R.id.content_frame) as FrameLayout
        val rootView = inflater.inflate(R.layout.known_hosts_recycler_fragment, fragmentContainer)
        val empty = (rootView as ViewGroup).findViewById<ViewGroup>(R.id.empty_view_container)
        // If there is no empty layout id or no empty container, inflation is skipped and the hint
        // presenter is left without views.
        if (emptyLayoutResId != 0 && empty != null) {
            val emptyView = inflater.inflate(emptyLayoutResId, empty)
            loadingStateController.bindViews(emptyView)
            loadingStateController.setEmptyHintTextRes(R.string.empty_hint_s3_buckets)
        }
        return view
    }

    override fun onDestroyView() {
        recyclerViewHelper.detach()
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.forget_aws_credentials -> {
                // On confirm, the dialog is dismissed, the credentials are cleared, and then the
                // screen is replaced. Returning true marks the item as handled; other items fall
                // through to false.
                AwsCredentialsHelper.showForgetCredentialsDialog(activity, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        awsCredentialsViewModel.forgetCredentials()
                        openBucketDetails()
                    }

                })
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // A load starts only when access key, secret key and region are all non-null; otherwise
        // nothing happens. This runs on every resume, so returning to the screen reloads the list.
        awsCredentialsViewModel.apply {
            val accessKey = accessKeyLiveData.value
            val secretKey = secretKeyLiveData.value
            val region = regionLiveData.value

            if (accessKey != null && secretKey != null && region != null) {
                s3BucketsPresenter.loadBuckets(accessKey, secretKey, region)
                requireView().findViewById<MultiSwipeRefreshLayout>(IdResources.swipeRefreshLayout).isRefreshing = true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MultiSwipeRefreshLayout>(IdResources.swipeRefreshLayout).setColorSchemeResources(
            R.color.refresh_progress_1,
            R.color.refresh_progress_2,
            R.color.refresh_progress_3
        )
        // Lets the recycler view take part in the swipe-to-refresh gesture.
        requireView().findViewById<MultiSwipeRefreshLayout>(IdResources.swipeRefreshLayout).setSwipeableChildren(R.id.recycler_view)
        requireView().findViewById<MultiSwipeRefreshLayout>(IdResources.swipeRefreshLayout).setOnRefreshListener(refreshListener)
        setupRecyclerView()
    }

    override fun showProgress() {
        Toast.makeText(context, R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
    }

    /**
     * Rebuilds the adapter list in input order. For example, two wrappers become two BucketItems
     * at positions 0 and 1. An empty list leaves the grid empty and the hint hidden.
     */
    override fun showBuckets(buckets: List<HostBucketWrapper>) {
        adapter.getItems().clear()
        for (bucket: HostBucketWrapper in buckets) {
            adapter.getItems().add(BucketsAdapter.BucketItem(bucket))
        }
        adapter.notifyDataSetChanged()
        loadingStateController.updateVisibility(false, null)
        requireView().findViewById<MultiSwipeRefreshLayout>(IdResources.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * Uses the position as an index into the adapter items. The cast holds because showBuckets
     * only adds BucketItem entries.
     */
    override fun onItemClick(position: Int, checkedChangeListener: PathSelectionListener) {
        bucketSelectionListener?.onBucketSelected((adapter.getItems()[position] as BucketsAdapter.BucketItem).wrapper);
    }

    /**
     * Context clicks and long clicks are not handled here; returning false reports them as not
     * consumed.
     */
    override fun onItemContextClick(
        position: Int,
        touchPoint: Point,
        checkedChangeListener: PathSelectionListener
    ): Boolean {
        return false
    }

    override fun onItemLongClick(position: Int, checkedChangeListener: PathSelectionListener): Boolean {
        return false
    }
}
