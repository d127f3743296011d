/*
 * Checks that the device is online, then lists the S3 buckets that a given access key pair can
 * reach and hands them to the callback, one host wrapper per bucket. The SDK calls run on a
 * dispatcher backed by a single-thread executor. The result comes back on the main dispatcher,
 * through a scope tied to one supervisor job, so cancel() stops any delivery still pending. Each
 * wrapper keeps the key pair and the region name exactly as they were passed in.
 */
package com.server.auditor.ssh.client.aws.buckets

import android.text.TextUtils
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.server.auditor.ssh.client.models.HostBucketWrapper
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment
import com.server.auditor.ssh.client.utils.asyncOnlineChecker
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AwsS3BucketsInteractorImpl(val callback: AwsImportController.Callback) :
    AwsImportController {

    /**
     * Shared by every launch from this instance. Once cancel() cancels it, running coroutines in
     * scope are cancelled, and any later launch in scope is cancelled at once.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * One worker thread, so overlapping requests list their buckets one after another, not in
     * parallel.
     */
    private val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    override fun cancel() = job.cancel()

    override fun onCredentialsChosen(accessKey: String, secretKey: String, regionName: String) {
        asyncOnlineChecker { success ->
            if (success) {
                callback.onLoadingFinished()
                scope.launch {
                    val buckets = withContext(dispatcher) {
                        val buckets = ArrayList<HostBucketWrapper>()
                        val credentials = BasicAWSCredentials(
                            accessKey,
                            secretKey
                        )

                        try {
                            // A blank name, or one the SDK doesn't recognise (getRegion returns
                            // null), falls back to Regions.DEFAULT_REGION. For example, a
                            // misspelled region name is listed in the default region.
                            val region = if (!TextUtils.isEmpty(regionName) && Region.getRegion(regionName) != null) {
                                Region.getRegion(regionName)
                            } else {
                                Region.getRegion(Regions.DEFAULT_REGION)
                            }
                            val amazonS3Client = AmazonS3Client(credentials, region)
                            // When the S3 endpoint system property is set, it replaces the
                            // endpoint derived from the region. When it is absent, the client
                            // keeps its default endpoint.
                            System.getProperty(AwsCredentialsHelper.S3_ENDPOINT_PROPERTY)?.let { amazonS3Client.setEndpoint(it) }
                            val amazonBuckets = amazonS3Client.listBuckets()
                            for (b in amazonBuckets) {
                                val connection = SftpFragment.S3Connection(
                                    accessKey,
                                    secretKey,
                                    b,
                                    regionName
                                )
                                buckets.add(HostBucketWrapper(connection))
                            }
                        } catch (e: RuntimeException) {
                            // Any failure leaves the list with what was loaded so far
                        }
                        buckets
                    }
                    // Back on the main dispatcher. Only RuntimeException is caught above, so the
                    // list may be empty or partial when listing failed partway.
                    callback.onBucketsLoaded(buckets)
                }
            } else {
                callback.onLoadingStarted()
            }
        }
    }
}
