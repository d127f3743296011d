/*
 * Collects an S3 access key, secret key, optional bucket name and region. It checks them against
 * S3 off the main thread, then either opens the bucket list or hands the named bucket straight to
 * the listener. Field values live in a view model scoped to the activity: text watchers push edits
 * into its LiveData, and observers push LiveData back into the fields, with equality checks
 * stopping the two from echoing each other. Fields are wired in onViewCreated and the action
 * button in onActivityCreated. The S3 check runs in a single-thread coroutine scope that onDestroy
 * cancels, and results return to the main thread, where credentials are stored only if the save
 * switch is on.
 */
package com.server.auditor.ssh.client.aws.buckets

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.Bucket
import com.google.android.material.button.MaterialButton
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.IdResources
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.aws.RegionPickerDialog
import com.server.auditor.ssh.client.fragments.hostngroups.z0.HostPickerFragment
import com.server.auditor.ssh.client.models.HostBucketWrapper
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment
import com.server.auditor.ssh.client.ui.layout.ScrollBgLayoutFragment
import com.server.auditor.ssh.client.utils.SimpleTextWatcher
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker
import com.server.auditor.ssh.client.widget.validation.FieldPredicate
import com.server.auditor.ssh.client.widget.validation.FieldValidator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.Executors

import timber.log.Timber

class AmazonBucketsFragment : ScrollBgLayoutFragment() {
    companion object factory {
        /**
         * The listener is kept only in a field, not in the fragment arguments, so an instance the
         * system re-creates through the no-argument constructor starts with a null listener.
         */
        fun newInstance(bucketSelectListener: HostPickerFragment.BucketSelectListener?): AmazonBucketsFragment {
            val fragment = AmazonBucketsFragment()
            fragment.bucketsListener = bucketSelectListener
            return fragment
        }
    }
    /**
     * Both validators are created in onViewCreated; they get their required-field rules only when
     * showRequiredFieldErrors runs.
     */
    private lateinit var accessKeyValidationManager: FieldValidator
    private lateinit var secretTokenValidationManager: FieldValidator
    /**
     * Obtained from the activity, so the values outlive this fragment and are shared with anything
     * else in that activity using the same view model; it is assigned only when activity is
     * non-null in onCreate.
     */
    private lateinit var awsCredentialsViewModel: AwsImportViewModel
    private var bucketsListener: HostPickerFragment.BucketSelectListener? = null

    /**
     * A one-thread pool runs S3 checks one at a time, in click order; cancelling parentJob cancels
     * every coroutine launched in scope.
     */
    private val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    private val parentJob = Job()
    private val scope = CoroutineScope(dispatcher + parentJob)


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The forget-credentials item only appears when onCreate enabled the options menu.
        inflater.inflate(R.menu.aws_import_menu, menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            awsCredentialsViewModel = ViewModelProviders.of(it)[AwsImportViewModel::class.java]
        }
        // Both reads pass an empty byte array as the default, so a missing entry yields an empty
        // array rather than null, which isNotEmpty below relies on.
        val secureStorage = TermiusStorage.getInstance().secureStorage
        val firstStoredEntry = secureStorage.get(
            "6177735F6163636573735F6B6579",
            ByteArray(0)
        )
        val secondStoredEntry = secureStorage.get(
            "6177735F7365637265745F6B6579",
            ByteArray(0)
        )
        // The options menu is shown only when a secure storage entry exists
        setHasOptionsMenu(firstStoredEntry.isNotEmpty() || secondStoredEntry.isNotEmpty())
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return wrapContent(inflater.inflate(R.layout.aws_import_layout, container, false))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true only for the forget item, consuming it; any other item returns false so
        // other handlers may take it.
        return when (item.itemId) {
            R.id.forget_aws_credentials -> {
                AwsCredentialsHelper.showForgetCredentialsDialog(activity, DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    awsCredentialsViewModel.forgetCredentials()
                    // Runs after forgetCredentials so the switch visibility reflects whatever key
                    // and secret the view model holds after clearing; the item is then hidden
                    // until the menu is rebuilt.
                    updateSaveSwitchVisibility()
                    item.isVisible = false
                })
                true
            }

            else -> false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This handler does not write the region; the region text changes only through the
        // regionLiveData observer below.
        requireView().findViewById<LinearLayout>(IdResources.regionLayout).setOnClickListener {
            openRegionPicker()
        }

        // Fields are filled from the view model before the watchers are attached, so these setText
        // calls are not copied back into LiveData.
        requireView().findViewById<MaterialEditText>(IdResources.editForAccessKey).setText(awsCredentialsViewModel.accessKeyLiveData.value)
        requireView().findViewById<MaterialEditText>(IdResources.editForSecretKey).setText(awsCredentialsViewModel.secretKeyLiveData.value)
        requireView().findViewById<MaterialEditText>(IdResources.specific_bucket_name).setText(awsCredentialsViewModel.bucketLiveData.value)


        // Each edit clears the field's error and copies the text into LiveData; the observer then
        // finds the field already equal to the value and does nothing, which ends the round trip.
        requireView().findViewById<MaterialEditText>(IdResources.editForAccessKey).addTextChangedListener(
            object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    super.afterTextChanged(s)
                    requireView().findViewById<MaterialEditText>(IdResources.editForAccessKey).error = null
                    awsCredentialsViewModel.accessKeyLiveData.value = s.toString()
                }
            })

        requireView().findViewById<MaterialEditText>(IdResources.editForSecretKey).addTextChangedListener(
            object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    super.afterTextChanged(s)
                    requireView().findViewById<MaterialEditText>(IdResources.editForSecretKey).error = null
                    awsCredentialsViewModel.secretKeyLiveData.value = s.toString()
                }

            })

        requireView().findViewById<MaterialEditText>(IdResources.specific_bucket_name).addTextChangedListener(
            object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    super.afterTextChanged(s)
                    requireView().findViewById<MaterialEditText>(IdResources.specific_bucket_name).error = null
                    awsCredentialsViewModel.bucketLiveData.value = s.toString()
                }

            })

        accessKeyValidationManager = FieldValidator(requireView().findViewById(IdResources.editForAccessKey))
        secretTokenValidationManager = FieldValidator(requireView().findViewById(IdResources.editForSecretKey))

        // Observers use the fragment as lifecycle owner, so they deliver only while it is at least
        // started and receive the current value when it starts; null values are skipped and never
        // clear a field.
        awsCredentialsViewModel.accessKeyLiveData.observe(this, Observer { key ->
            key?.let {
                setAccessKeyText(it)
            }
        })
        awsCredentialsViewModel.secretKeyLiveData.observe(this, Observer { token ->
            token?.let {
                setSecretKeyText(it)
            }
        })

        awsCredentialsViewModel.regionLiveData.observe(this, Observer { regionId ->
            regionId?.let {
                setRegionText(it)
            }
        })

        // Region selection is enabled only while the bucket name is empty or null: typing a bucket
        // name disables it, and clearing the name enables it again.
        awsCredentialsViewModel.bucketLiveData.observe(this, Observer { bucketName ->
            bucketName?.let {
                setBucketNameText(it)
            }


            val regionView = requireView().findViewById<TextView>(IdResources.regionTextView)
            regionView.isEnabled = TextUtils.isEmpty(bucketName)
        })

    }

    /**
     * The switch is hidden once both key and secret are non-empty and shown otherwise; for example
     * key "A" with an empty secret leaves it visible.
     */
    private fun updateSaveSwitchVisibility() {
        val key = awsCredentialsViewModel.accessKeyLiveData.value
        val secret = awsCredentialsViewModel.secretKeyLiveData.value

        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(secret)) {
            requireView().findViewById<SwitchCompat>(IdResources.save_credentials_switch).visibility = View.GONE
        } else {
            requireView().findViewById<SwitchCompat>(IdResources.save_credentials_switch).visibility = View.VISIBLE
        }
    }

    /**
     * setText runs only when the text differs, so an echo from the watcher does not reset the
     * field; switch visibility is recomputed only on a real change.
     */
    private fun setSecretKeyText(token: String) {
        if (requireView().findViewById<AppCompatEditText>(IdResources.editForSecretKey).text.toString() != token) {
            requireView().findViewById<MaterialEditText>(IdResources.editForSecretKey).setText(token)
            updateSaveSwitchVisibility()
        }
    }

    /**
     * Same equality guard as the key setters, but the bucket name has no effect on the save
     * switch.
     */
    private fun setBucketNameText(bucketName: String) {
        if (requireView().findViewById<AppCompatEditText>(IdResources.specific_bucket_name).text.toString() != bucketName) {
            requireView().findViewById<MaterialEditText>(IdResources.specific_bucket_name).setText(bucketName)
        }
    }

    private fun setAccessKeyText(key: String) {
        if (requireView().findViewById<AppCompatEditText>(IdResources.editForAccessKey).text.toString() != key) {
            requireView().findViewById<MaterialEditText>(IdResources.editForAccessKey).setText(key)
            updateSaveSwitchVisibility()
        }
    }

    /**
     * An empty id shows the choose-region prompt unless it is already shown; a non-empty id such
     * as "eu-west-1" replaces the text only when it differs.
     */
    private fun setRegionText(regionId: String?) {
        val chooseRegionMsg = getString(R.string.choose_region)

        if (TextUtils.isEmpty(regionId) &&
                chooseRegionMsg != requireView().findViewById<TextView>(IdResources.regionTextView).text.toString()
        ) {
            requireView().findViewById<TextView>(IdResources.regionTextView).setText(R.string.choose_region)
            return
        }

        if (!TextUtils.isEmpty(regionId) &&
                requireView().findViewById<TextView>(IdResources.regionTextView).text.toString() != regionId) {
            requireView().findViewById<TextView>(IdResources.regionTextView).text = regionId
        }
    }

    /**
     * The container is emptied before inflating, so repeated calls leave exactly one action
     * layout. The switch starts from shouldSaveCredentials and writes each change back, and the
     * button starts the S3 check.
     */
    private fun bindViews() {
        val container = requireView().findViewById<FrameLayout>(IdResources.import_action_container)
        val inflater = LayoutInflater.from(container.context)
        requireView().findViewById<FrameLayout>(IdResources.import_action_container).removeAllViews()
        inflater.inflate(
            R.layout.aws_view_buckets_action_layout, requireView().findViewById(IdResources.import_action_container), true)

        requireView().findViewById<SwitchCompat>(IdResources.save_credentials_switch).isChecked = awsCredentialsViewModel.shouldSaveCredentials
        requireView().findViewById<SwitchCompat>(IdResources.save_credentials_switch).setOnCheckedChangeListener { _, isChecked ->
            awsCredentialsViewModel.shouldSaveCredentials = isChecked
        }


        requireView().findViewById<MaterialButton>(IdResources.view_buckets_button).setOnClickListener { connectToBuckets() }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so requireView and the view model are both available here.
        bindViews()
    }

    override fun onDestroy() {
        // Cancels the S3 coroutines before teardown; a blocking S3 call already in progress is not
        // interrupted by this.
        parentJob.cancel()
        super.onDestroy()
    }

    /**
     * Null LiveData values become empty strings. A missing key or secret stops here with field
     * errors and no network call. An empty region id falls back to Regions.DEFAULT_REGION.
     */
    private fun connectToBuckets() {
        AnalyticsTracker.getInstance().onConnectStarted()
        val key = awsCredentialsViewModel.accessKeyLiveData.value ?: ""
        val token = awsCredentialsViewModel.secretKeyLiveData.value ?: ""
        val bucketName = awsCredentialsViewModel.bucketLiveData.value ?: ""
        val regionId = awsCredentialsViewModel.regionLiveData.value ?: ""

        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(token)) {
            showRequiredFieldErrors()
            return
        }

        requireView().findViewById<MaterialEditText>(IdResources.editForAccessKey).error = null
        requireView().findViewById<MaterialEditText>(IdResources.editForSecretKey).error = null

        val region = if (regionId.isNotEmpty()) Region.getRegion(regionId) as Region else Region.getRegion(Regions.DEFAULT_REGION)
        val cred = BasicAWSCredentials(key, token)

        scope.launch {
            // The client is built on the worker thread from the credentials and region captured on
            // the main thread.
            val client = AmazonS3Client(cred, region)
            // When the system property is set, its value replaces the client's endpoint.
            System.getProperty(AwsCredentialsHelper.S3_ENDPOINT_PROPERTY)?.let { client.setEndpoint(it) }

            // Without a bucket name, listing all buckets checks the credentials. With one, listing
            // that bucket's objects checks access to it alone and skips the bucket list screen.
            if (bucketName.isEmpty()) {
                try {
                    client.listBuckets()
                    withContext(Dispatchers.Main) {
                        // region.name is what gets stored and passed on as the region id.
                        saveCredentialsIfRemembered(key, token, bucketName, region.name)
                        openBucketsFragment()
                    }
                    // On this path success is reported from the worker thread after the
                    // main-thread work finishes.
                    AnalyticsTracker.getInstance().onConnectSucceeded()
                } catch (e: RuntimeException) {
                    AnalyticsTracker.getInstance().onConnectFailed(e.message)
                    withContext(Dispatchers.Main) {
                        Timber.d(e)
                        if(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            requireView().findViewById<MaterialEditText>(IdResources.editForAccessKey).error = getString(R.string.aws_s3_access_key_invalid)
                            requireView().findViewById<MaterialEditText>(IdResources.editForSecretKey).error = getString(R.string.aws_s3_secret_token_invalid)
                        }
                    }
                }
            } else {
                try {
                    client.listObjects(bucketName)
                    withContext(Dispatchers.Main) {
                        saveCredentialsIfRemembered(key, token, bucketName, region.name)

                        // Here success is reported on the main thread before the listener is
                        // called; with a null listener only the optional save happens.
                        AnalyticsTracker.getInstance().onConnectSucceeded()
                        bucketsListener?.onBucketSelected(
                            HostBucketWrapper(
                                SftpFragment.S3Connection(
                                    key,
                                    token,
                                    Bucket(bucketName),
                                    region.name
                                )
                            )
                        )
                    }
                } catch (e: RuntimeException) {
                    AnalyticsTracker.getInstance().onConnectFailed(e.message)
                    withContext(Dispatchers.Main) {
                        Timber.d(e)
                        if(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            requireView().findViewById<MaterialEditText>(IdResources.editForAccessKey).error = getString(R.string.aws_s3_access_key_invalid)
                            requireView().findViewById<MaterialEditText>(IdResources.editForSecretKey).error = getString(R.string.aws_s3_secret_token_invalid)
                            // A failure with a bucket name also marks the bucket field, because
                            // either the credentials or the bucket may be at fault.
                            requireView().findViewById<MaterialEditText>(IdResources.specific_bucket_name).error = getString(R.string.aws_s3_specific_bucket_name_invalid)
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores key, secret, bucket and region together only when the switch is on; otherwise nothing
     * is persisted by this fragment.
     */
    private fun saveCredentialsIfRemembered(key: String?, token: String?, bucketName: String?, regionId: String?) {
        if (awsCredentialsViewModel.shouldSaveCredentials) {
            awsCredentialsViewModel.storeAllSettings(key, token, bucketName, regionId)
        }
    }

    /**
     * Only reached when key or secret is empty. It attaches the required-field rules and also
     * warns about a missing region, even though a missing region alone does not stop
     * connectToBuckets.
     */
    private fun showRequiredFieldErrors() {
        accessKeyValidationManager.addRule(R.string.required_field, RequiredAccessKeyPredicate)
        secretTokenValidationManager.addRule(R.string.required_field, RequiredSecretKeyPredicate)
        if (TextUtils.isEmpty(awsCredentialsViewModel.regionLiveData.value)) {
            Toast.makeText(activity, R.string.incorrect_region, Toast.LENGTH_LONG).show()
        }
    }

    private fun openRegionPicker() {
        RegionPickerDialog(activity).show()
    }

    /**
     * A result arriving before the fragment is started is dropped. The bucket list replaces the
     * content of R.id.container without a back-stack entry and keeps the same listener.
     */
    private fun openBucketsFragment() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            activity?.let {
                val fragmentTransaction = it.supportFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.container, S3BucketsFragment2.createInstance(bucketsListener))
                fragmentTransaction.commit()
            }
        }
    }

    /**
     * Both predicates pass any non-null, non-empty string and fail null or "".
     */
    private object RequiredAccessKeyPredicate : FieldPredicate<String?> {
        override fun test(t: String?): Boolean {
            return !TextUtils.isEmpty(t)
        }
    }
    private object RequiredSecretKeyPredicate : FieldPredicate<String?> {
        override fun test(t: String?): Boolean {
            return !TextUtils.isEmpty(t)
        }
    }
}
