/*
 * Exposes one Amazon S3 bucket as a browsable file system session, turning folder-style paths into
 * object keys with leading slashes stripped and directories as keys ending in '/'. Listing fetches
 * every object summary in the bucket page by page, rebuilds an in-memory S3ObjectTree, and then
 * formats the children of the requested folder into FileModel entries through parseS3Finished.
 * Storage class lookups, folder scans and size totals read that tree, so they reflect the last
 * full listing. Network calls run on a one-thread dispatcher, and results reach the listener from
 * a main-thread coroutine scope that disconnect cancels.
 */
package app.storage.s3

import android.text.TextUtils
import com.amazonaws.AmazonClientException
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.amazonaws.services.s3.model.Bucket
import com.amazonaws.services.s3.model.CopyObjectResult
import com.amazonaws.services.s3.model.PutObjectResult
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.amazonaws.services.s3.model.StorageClass
import com.valmenex.termius.libtermius.sftp.IFileStreamController
import com.valmenex.termius.libtermius.sftp.IReadFileCallback
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionTransport
import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener
import com.valmenex.termius.libtermius.wrappers.sftp.SftpFileTransfer
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.CalculateSizeCallback
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.LsCallback
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.S3ParseCallback
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.ScanFolderCallback
import com.server.auditor.ssh.client.transfer.BaseSftpManager
import com.server.auditor.ssh.client.transfer.SftpTransferController2
import app.sftp.files.FileModel
import app.sftp.files.FileUtils
import app.terminal.model.SortMode
import app.terminal.session2.LogCollector
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the client and bucket for the whole session, and every key built here is relative to
 * bucket.name. The class passes itself as the S3ParseCallback, so a finished listing comes back to
 * parseS3Finished.
 */
class AwsS3FileSystemSessionTransport(
    private val s3Client: AmazonS3Client,
    private val bucket: Bucket
) : FileSystemSessionTransport(),
    S3ParseCallback {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Cancelling it in
     * disconnect stops pending launches, and later launches on this scope start already cancelled.
     */
    private val job: Job = SupervisorJob()
    /**
     * Listener callbacks run on the main thread because each launch starts here and returns here
     * after withContext.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * A single worker thread, so S3 requests from different operations run one at a time in
     * submission order.
     */
    private val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    /**
     * Reset to zero by changePath and incremented by listPath before the refresh check.
     */
    private var listRequestCount = 0
    /**
     * Starts as "/"; changePath stores it without leading slashes. listEntriesOf uses it as the
     * parent of scanned folders, and parseS3Finished passes it to the sort.
     */
    private var currentPath = "/"
    /**
     * Replaced wholesale by resetCache and by buildCache after each full listing; makeDirectory,
     * remove and rename do not update it, so lookups see the last listing.
     */
    private var tree = S3ObjectTree()
    private var pendingRefresh: String? = null
    /**
     * Fixed to English month names and UTC, so an object time renders the same on every device as
     * month abbreviation, two-digit day and four-digit year.
     */
    private val dateFormat = SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object

    // Maps the source and destination managers to a transfer direction code.
    private fun correctTransferringDirection(manager1: SftpManager?, manager2: SftpManager?, direction: Int): Int {
        // Null means the local side. Both null gives 3. With only a destination, an S3 manager
        // gives 7 and any other gives 0. With only a source, S3 gives 4 and otherwise 2. E.g. from
        // an S3 manager to null yields 4, which transferFile treats as a local directory creation.
        return if (manager1 == null && manager2 == null) {
            3
        } else if (manager1 == null && manager2 != null) {
            if (manager2.isS3Manager) 7
            else 0
        } else if (manager1 != null && manager2 == null) {
            if (manager1.isS3Manager) 4
            else 2
        } else if (manager1 != null && manager2 != null) {
            // With both managers present, the four combinations map to 6 (both S3), 5 (only the
            // source is S3), 8 (only the destination is S3) and 1 (neither is S3).
            if (manager1.isS3Manager && manager2.isS3Manager) 6
            else if (manager1.isS3Manager && !manager2.isS3Manager) 5
            else if (!manager1.isS3Manager && manager2.isS3Manager) 8
            else if (!manager1.isS3Manager && !manager2.isS3Manager) 1
            else direction
        } else {
            direction
        }
    }

    /**
     * Normalises the path into the key-prefix form kept in currentPath and resets
     * listRequestCount. No request is sent; the listener just receives the new path.
     */
    override fun changePath(path: String, sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
        var newPath = path
        while (newPath.startsWith("/")) {
            newPath = newPath.substring(1)
        }
        val newTempPath = "$newPath"
        // A path containing '..' keeps every segment except the last two, joined by '/', and drops
        // empty ones. E.g. "a/b/c/.." splits into four parts and stop is 2, so "a" plus '/' and
        // "b" give "a/b". "a/.." gives an empty path, which is the bucket root.
        if (newTempPath.contains("..")) {
            val tempPathArray = newTempPath.split("/").toTypedArray()
            if (tempPathArray.isNotEmpty()) {
                val newPathBuilder = StringBuilder("")
                val stop = tempPathArray.size - 2
                for (i in 0 until stop) {
                    if (!TextUtils.isEmpty(tempPathArray[i])) {
                        newPathBuilder.append(tempPathArray[i])
                        // No separator is added after the element at size-3, the last one kept, so
                        // the result has no trailing slash.
                        if (i != tempPathArray.size - 3) {
                            newPathBuilder.append("/")
                        }
                    }
                }
                newPath = newPathBuilder.toString()
            }
        } else {
            newPath = newTempPath
        }
        currentPath = newPath
        listRequestCount = 0
        sftpActionsListener.onGetPathRequestFinished(newPath)
    }

    /**
     * Changes the class only for a key present in the cached tree. If the lookup fails or the S3
     * call throws, the callback is never invoked.
     */
    override fun changeStorageClass(
        absPath: String,
        storageClass: StorageClass,
        callback: BaseSftpManager.StorageClassListener) {
        var path = absPath
        scope.launch {

            while (path.startsWith("/")) {
                path = path.substring(1)
            }
            // Checked against the last full listing, so a key created after it is treated as
            // missing.
            tree.root.find(path) ?: return@launch
            try {
                withContext(dispatcher) {
                    s3Client.changeObjectStorageClass(bucket.name, path, storageClass)
                }
            } catch (ignore: Exception) {
                return@launch
            }
            // Exceptions thrown by the listener are swallowed here.
            try {
                callback.onStorageClassChanged(storageClass)
            } catch (ignore: Exception) {

            }
        }
    }

    /**
     * Only clears the cache. The client is usable from construction, and nothing is fetched until
     * listPath.
     */
    override fun connect() {
        initialize()
    }

    override fun disconnect() {
        // Cancels the session's coroutine job before shutting down the client. connect does not
        // create a new job.
        job.cancel()
        s3Client.shutdown()
    }

    /**
     * Answers synchronously from the cached summary, without a request. A key missing from the
     * last listing, or a node without a summary or class, gets onFinished instead.
     */
    override fun fetchStorageClass(absolutePathSrc: String, callback: BaseSftpManager.StorageClassListener) {
        var path = absolutePathSrc
        while (path.startsWith("/")) {
            path = path.substring(1)
        }
        val node = tree.root.find(path)
        val summary = node?.getSummary()
        val storageClass = summary?.storageClass
        if (storageClass != null) {
            callback.onStorageClassChanged(StorageClass.fromValue(storageClass))
        } else {
            callback.onFinished()
        }
    }

    override fun getCurrentPath(): String {
        return currentPath
    }

    override fun getGetSizeFileModels(isDirectory: Boolean, path: String, fileSystemEntries: List<FileModel>,
                                      sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
        // Expands the selected entries through the cached tree and sums every collected size. The
        // one-element array lets the anonymous callback add to a total held in this scope.
        val size = longArrayOf(0)
        calculateSize(fileSystemEntries, object : CalculateSizeCallback {
            override fun onLsResult(foundEntries: List<FileModel>) {
                for (model in foundEntries) {
                    size[0] += model.size
                }
                sftpActionsListener.onRequestSizeExecuted(isDirectory, path, size[0])
            }
        })
    }

    /**
     * Returns a fresh collector on every call, so nothing logged is kept between calls.
     */
    override fun getLogger(): LogCollector = LogCollector()

    override fun getPutSizeFileModels(path: String, fileSystemEntries: List<FileModel>) {
        FileUtils.totalSize(path, fileSystemEntries)
    }

    override fun getS3Bucket(): Bucket {
        return bucket
    }

    override fun getS3Client(): AmazonS3Client {
        return s3Client
    }

    override fun listPath(sortType: SortMode,
                          fileSystemEntries: List<FileModel>,
                          path: String,
                          sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
        // Counts the request, strips one leading slash and starts a full bucket refresh. The
        // result is delivered through parseS3Finished.
        val newPath = path
        listRequestCount += 1
        var newPath2 = newPath
        if (newPath2.startsWith("/")) {
            newPath2 = newPath2.substring(1)
        }
        try {
            if (tree.isEmpty || listRequestCount >= 1) {
                fullRefreshList(this, sortType, fileSystemEntries, newPath2, sftpActionsListener)
            }
        } catch (e: AmazonS3Exception) {
            sftpActionsListener.onError(-1)
        }
    }

    /**
     * A folder is an empty object whose key ends in '/', e.g. "/docs" becomes key "docs/".
     */
    override fun makeDirectory(path: String, sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
        var name = path
        while (name.startsWith("/")) {
            name = name.substring(1)
        }
        if (!name.endsWith("/")) {
            name = "$name/"
        }
        scope.launch {
            try {
                val result: PutObjectResult?
                try {
                    result = withContext(dispatcher) {
                        s3Client.putObject(bucket.name, name, "")
                    }
                } catch (e: Exception) {
                    // To the listener, an empty message means success. Failures pass the exception
                    // message, which may be null.
                    sftpActionsListener.onMkDirRequestFinished(e.message)
                    return@launch
                }
                if (result != null) {
                    sftpActionsListener.onMkDirRequestFinished("")
                } else {
                    sftpActionsListener.onMkDirRequestFinished("Error during directory creation")
                }
            } catch (e: Exception) {
                sftpActionsListener.onMkDirRequestFinished(e.message)
            }
        }
    }

    /**
     * Called by buildCache after the tree is rebuilt. Turns the children of the requested folder
     * into FileModel rows appended to the caller's list, then sorts the list and reports it. A
     * path missing from the tree adds no rows but still reports the list.
     */
    override fun parseS3Finished(
        sortType: SortMode,
        fileSystemEntries: MutableList<FileModel>,
        path: String,
        sftpActionsListener: OnLibTermiusSftpSessionActionListener
    ) {
        var newPath = path
        while (newPath.startsWith("/")) {
            newPath = newPath.substring(1)
        }
        // Non-root folder nodes are looked up by their key with a trailing slash; the root stays
        // an empty string.
        if (!TextUtils.isEmpty(newPath)) {
            newPath += "/"
        }
        val node = tree.root.find(newPath)
        if (node != null) {
            for (item in node.getChildren()!!) {
                val builder = StringBuilder()
                val summary = item.getSummary()
                // Files show their storage class lower-cased, with spaces turned into underscores,
                // e.g. "STANDARD" becomes "standard". Folders show '-'.
                if (summary != null && !item.isDirectory()) {
                    val clazz = summary.storageClass
                        .replace(" ", "_")
                        .lowercase(Locale.ENGLISH)
                    builder.append(clazz)
                } else {
                    builder.append('-')
                }
                // The second column is the child count, but a file with no children counts as 1.
                val descNumEntriesFile = item.getChildren()!!.size.let {
                    if (it == 0 && !item.isDirectory())
                        1
                    else
                        it
                }
                // The assembled description reads: class, count, two dash columns, total size,
                // then the date. E.g. "standard 1  -  -   2048  " is followed by the formatted
                // date.
                builder.append(' ')
                builder.append(descNumEntriesFile)
                builder.append(' ')
                builder.append(' ')
                builder.append('-')
                builder.append(' ')
                builder.append(' ')
                builder.append('-')
                builder.append(' ')
                builder.append(' ')
                builder.append(' ')
                builder.append(item.getTotalSize())
                if (summary != null) {
                    builder.append(' ')
                    builder.append(' ')
                    builder.append(dateFormat.format(summary.lastModified))
                } else {
                    // A node without its own summary shows the latest modification time the node
                    // reports, or "? ? ?" when it has none.
                    val lastModified = item.getLatestModified()
                    if (lastModified == null) {
                        builder.append(' ')
                        builder.append(' ')
                        builder.append("? ? ?")
                    } else {
                        builder.append(' ')
                        builder.append(' ')
                        builder.append(dateFormat.format(lastModified))
                    }
                }
                // The description shows the tree's total size, but the model size is the object's
                // own size, or 0 for nodes without a summary.
                val modelS3 = FileModel(item.getName(),
                    builder.toString(),
                    summary?.size ?: 0,
                    item.isDirectory(),
                    0)
                fileSystemEntries.add(modelS3)
            }
        }
        // Sorting uses currentPath, not the requested path.
        FileUtils.sortEntries(fileSystemEntries, currentPath, sortType)
        sftpActionsListener.onLsRequestFinished(fileSystemEntries, "")
    }

    override fun prepareListFilesForUpload(path: String, fileSystemEntries: List<FileModel>): List<FileModel> {
        return FileUtils.expandDirectories(path, fileSystemEntries)
    }

    /**
     * Expands the selection into a flat list, each scan level appended after the previous one, and
     * hands it to the listener once the whole scan completes.
     */
    override fun prepareListForDeleteAndGet(isDirectory: Boolean, isDeleteRequest: Boolean, absPath: String, initialFileSystemEntries: List<FileModel>,
                                            sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
        val fileSystemEntries = ArrayList<FileModel>()
        scanFolders(fileSystemEntries, initialFileSystemEntries, object : ScanFolderCallback {
            override fun scanFinished() {
                sftpActionsListener.onFilesListPrepared(isDirectory, isDeleteRequest, absPath, fileSystemEntries)
            }
        })
    }

    /**
     * Issues a single delete per call. For a directory only its marker key ending in '/' is
     * deleted; this call deletes no objects under that prefix.
     */
    override fun remove(path: String, isDirectory: Boolean, sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
        scope.launch {
            var newPath = path
            while (newPath.startsWith("/")) {
                newPath = newPath.substring(1)
            }
            if (isDirectory) {
                if (!newPath.endsWith("/")) {
                    newPath = "$newPath/"
                }
                try {
                    withContext(dispatcher) {
                        s3Client.deleteObject(bucket.name, newPath)
                    }
                    // Empty strings signal success; the trailing lambda passed here does nothing.
                    sftpActionsListener.onRmDirRequestFinished("", "") { }
                } catch (e: RuntimeException) {
                    sftpActionsListener.onRmDirRequestFinished(e.localizedMessage, "") { }
                }
            } else {
                try {
                    withContext(dispatcher) {
                        s3Client.deleteObject(bucket.name, newPath)
                    }
                    sftpActionsListener.onRmRequestFinished("", "")
                } catch (e: RuntimeException) {
                    sftpActionsListener.onRmRequestFinished(e.localizedMessage, "")
                }
            }
        }
    }

    override fun rename(path: String, newPath: String, sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
        scope.launch {
            var absTemp = path
            while (absTemp.startsWith("/")) {
                absTemp = absTemp.substring(1)
            }
            var moveToPath = newPath
            while (moveToPath.startsWith("/")) {
                moveToPath = moveToPath.substring(1)
            }
            // Rename is emulated via copy and deletion.
            var result: CopyObjectResult? = null
            // The copy comes first, so the source is deleted only after the copy returned a
            // result. Any copy failure reports an error and leaves result null, which ends the
            // coroutine at the check below.
            try {
                result = withContext(dispatcher) {
                    s3Client.copyObject(bucket.name, absTemp,
                        bucket.name, moveToPath)
                }
            } catch (e: AmazonS3Exception) {
                // A missing source key is reported as unsupported rather than as a general rename
                // error.
                if (TextUtils.equals("NoSuchKey", e.errorCode)) {
                    sftpActionsListener.onRenameRequestFinished("Sorry, this operation does't support")
                } else {
                    sftpActionsListener.onRenameRequestFinished("Error during rename")
                }
            } catch (e: RuntimeException) {
                sftpActionsListener.onRenameRequestFinished("Error during rename")
            }
            if (result == null) {
                return@launch
            }
            // If this delete fails, both the old and the new key exist, and the exception message
            // is reported.
            try {
                withContext(dispatcher) {
                    s3Client.deleteObject(bucket.name, absTemp)
                }
                sftpActionsListener.onRenameRequestFinished("")
            } catch (e: Exception) {
                sftpActionsListener.onRenameRequestFinished(e.message)
            }
        }
    }

    override fun requestHomePath(sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
        // The bucket root is the home path for every session.
        sftpActionsListener.onGetHomePathRequestFinished("/")
    }

    /**
     * Serves as the destination side of a directory transfer. Creates the folder marker object,
     * e.g. path "/a/b" becomes key "a/b/", then reports the transfer as done.
     */
    override fun transferDirectory(
        transferringType: Int,
        isOverwriteFile: Boolean,
        path: String,
        sftpActionsListener: OnLibTermiusSftpSessionActionListener
    ) {
        val src = if (!path.endsWith("/")) "$path/" else path
        var dst: String = src
        while (dst.startsWith("/")) {
            dst = dst.substring(1)
        }
        scope.launch {
            try {
                withContext(dispatcher) {
                    s3Client.putObject(bucket.name, dst, "")
                }
                sftpActionsListener.onFileTransferred(transferringType, isOverwriteFile)
            } catch (e: RuntimeException) {
                // Failures report code 0 to the listener instead of a message.
                sftpActionsListener.onError(0)
            }
        }
    }

    /**
     * Directories are not copied by content here; only the folder is created on the destination
     * side. Files go through SftpFileTransfer with this client and bucket.
     */
    override fun transferFile(transferringType: Int,
                              absoluteSourcePath: String,
                              sourcePath: String,
                              destinationPath: String,
                              force: Boolean,
                              isDirectory: Boolean,
                              from: SftpManager?,
                              to: SftpManager?,
                              sftpProgressMonitor: SftpTransferController2,
                              sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
        // The passed transferringType is replaced by the code derived from which managers exist
        // and which of them are S3.
        val correctSftpTransferType = correctTransferringDirection(from, to, transferringType)
        if (isDirectory) {
            when (correctSftpTransferType) {
                // For these codes the destination session creates the folder under its own current
                // path, e.g. current path "x" and source "docs" give "x/docs". With no destination
                // manager nothing happens, and the listener is not called.
                0, 1, 5, 6, 7, 8 -> {
                    if (to != null) {
                        val toPath = String.format("%s/%s",
                            to.fileSystemSession.currentPath,
                            sourcePath)
                        to.fileSystemSession.transferDirectory(correctSftpTransferType,
                            force,
                            toPath,
                            sftpActionsListener)
                    }
                }
                // These codes treat the destination as the local disk. mkdir creates only the last
                // path element, then the transfer is reported.
                2, 3, 4 -> {
                    File(destinationPath).mkdir()
                    sftpActionsListener.onFileTransferred(correctSftpTransferType, force)
                }
            }
        } else {
            SftpFileTransfer(correctSftpTransferType,
                absoluteSourcePath,
                sourcePath,
                destinationPath,
                force,
                from,
                to,
                sftpProgressMonitor,
                sftpActionsListener,
                s3Client,
                bucket).startTransfer()
        }
    }

    /**
     * Lists the entire bucket, not just the requested prefix, and follows truncated pages to the
     * last one. It then rebuilds the cache and reports through callback.
     */
    private fun fullRefreshList(callback: S3ParseCallback,
                                sortType: SortMode,
                                entries: List<FileModel>,
                                path: String,
                                sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
        if (pendingRefresh == null) {
            scope.launch {
                try {
                    val batch = withContext(dispatcher) {
                        s3Client.listObjects(bucket.name)
                    }
                    val objectList = ArrayList(batch.objectSummaries)
                    var current = batch
                    // Each truncated listing is passed back to get the next page, so the loop ends
                    // on the first page whose isTruncated is false.
                    while (current.isTruncated) {
                        current = withContext(dispatcher) {
                            s3Client.listNextBatchOfObjects(current)
                        }
                        objectList.addAll(current.objectSummaries)
                    }
                    buildCache(objectList, callback, sortType, entries, path, sftpActionsListener)
                } catch (e: AmazonClientException) {
                    sftpActionsListener.onError(-1)
                } catch (ignore: Exception) {

                }
            }
        } else {

            scope.launch {
                try {
                    val batch = withContext(dispatcher) {
                        s3Client.listObjects(bucket.name)
                    }
                    val objectList = ArrayList(batch.objectSummaries)
                    var current = batch
                    while (current.isTruncated) {
                        current = withContext(dispatcher) {
                            s3Client.listNextBatchOfObjects(current)
                        }
                        objectList.addAll(current.objectSummaries)
                    }
                    buildCache(objectList, callback, sortType, entries, path, sftpActionsListener)
                } catch (e: AmazonClientException) {
                    sftpActionsListener.onError(-1)
                } catch (ignore: Exception) {

                }
            }
        }
    }

    private fun resetCache() {
        tree = S3ObjectTree()
    }

    /**
     * connect runs only this, so a reconnect starts from an empty tree until the next listing.
     */
    private fun initialize() {
         resetCache()
    }

    /**
     * Runs on the main thread after the listing. It builds a new tree, skipping a key equal to
     * "/", swaps it in, then hands control to callback, which is this transport when called from
     * listPath.
     */
    private fun buildCache(list: List<S3ObjectSummary>,
                           callback: S3ParseCallback,
                           sortType: SortMode,
                           entries: List<FileModel>,
                           path: String,
                           sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
        tree = S3ObjectTree()
        for (summary in list) {
            if (!TextUtils.equals("/", summary.key)) {
                tree.addObject(summary.key, summary)
            }
        }
        callback.parseS3Finished(sortType, entries, path, sftpActionsListener)
    }

    /**
     * Collects the selection plus all nested entries from the cached tree and passes the flat list
     * on.
     */
    private fun calculateSize(fileSystemEntries: List<FileModel>, callback: CalculateSizeCallback) {
        val list = ArrayList<FileModel>()
        scanFolders(list, fileSystemEntries, object : ScanFolderCallback {
            override fun scanFinished() {
                callback.onLsResult(list)
            }
        })
    }

    /**
     * Expands breadth-wise. Every entry of the current level goes to output, each folder is listed
     * from the cache, and once all folders of the level have answered, their combined children
     * become the next level. The recursion ends with scanFinished at the first level without
     * folders. E.g. folder "a" holding "x" and folder "y" yields a, then a/x and a/y, then y's
     * children.
     */
    private fun scanFolders(output: MutableList<FileModel>, fileSystemEntries: List<FileModel>, callback: ScanFolderCallback) {
        val initialFolders = ArrayList<FileModel>()
        val scanOutput = ArrayList<FileModel>()
        for (m in fileSystemEntries) {
            if (m.isDirectory) {
                output.add(m)
                initialFolders.add(m)
            } else {
                output.add(m)
            }
        }
        if (initialFolders.size != 0) {
            val totalFoldersCount = initialFolders.size
            // One counter serves the whole level. Success and error both count, so the next level
            // starts only after exactly totalFoldersCount answers.
            val lsResult = object : LsCallback {
                private var scanFinished = 0

                override fun lsFinishedSuccess(files: List<FileModel>?) {
                    // listEntriesOf always passes a non-null list, so the assertion holds for
                    // calls from this class.
                    scanOutput.addAll(files!!)
                    scanFinished += 1
                    if (scanFinished == totalFoldersCount) {
                        scanFolders(output, scanOutput, callback)
                    }
                }

                override fun lsFinishedError() {
                    scanFinished += 1
                    if (scanFinished == totalFoldersCount) {
                        scanFolders(output, scanOutput, callback)
                    }
                }
            }
            for (m in initialFolders) {
                listEntriesOf(m, lsResult)
            }
        } else {
            callback.scanFinished()
        }
    }

    /**
     * Lists a scanned folder from the cached tree, never from S3, and always reports success. A
     * folder missing from the tree gives an empty list.
     */
    private fun listEntriesOf(model: FileModel, callback: LsCallback) {
        // Builds the same description format as parseS3Finished.
        fun describeEntry(node: S3Node): String {
            return buildString {
                val summary = node.getSummary()
                if (summary != null && !node.isDirectory()) {
                    val clazz = summary.storageClass
                        .replace(" ", "_")
                        .lowercase(Locale.ENGLISH)
                    append(clazz)
                } else {
                    append('-')
                }
                val descNumEntriesFile = node.getChildren()!!.size.let {
                    if (it == 0 && !node.isDirectory())
                        1
                    else
                        it
                }
                append(' ')
                append(descNumEntriesFile)
                append(' ')
                append(' ')
                append('-')
                append(' ')
                append(' ')
                append('-')
                append(' ')
                append(' ')
                append(' ')
                append(node.getTotalSize())
                if (summary != null) {
                    append(' ')
                    append(' ')
                    append(dateFormat.format(summary.lastModified))
                } else {
                    val lastModified = node.getLatestModified()
                    if (lastModified == null) {
                        append(' ')
                        append(' ')
                        append("? ? ?")
                    } else {
                        append(' ')
                        append(' ')
                        append(dateFormat.format(lastModified))
                    }
                }
            }
        }
        val entries = ArrayList<FileModel>()
        // The folder is resolved relative to currentPath. Child names below are therefore prefixed
        // with the folder name, so the next scan level looks up currentPath plus, e.g., "a/y/".
        var parentPath = currentPath
        if (parentPath.startsWith("/")) {
            parentPath = parentPath.substring(1)
        }
        if (!TextUtils.isEmpty(parentPath)) {
            parentPath += "/"
        }
        val parentNodeOfPath = tree.root.find("$parentPath${model.name}${File.separator}")
        for (node in parentNodeOfPath?.getChildren() ?: emptyList()) {
            entries.add(FileModel(
                "${model.name}/${node.getName()}",
                describeEntry(node),
                node.getTotalSize(),
                node.isDirectory(),
                0))
        }
        callback.lsFinishedSuccess(entries)
    }

    /**
     * A no-op; transfers in progress are not stopped from this session.
     */
    override fun cancelTransferring() {
    }

    override fun changeMode(path: String, mode: Int, sftpActionsListener: OnLibTermiusSftpSessionActionListener) {
    }

    /**
     * No stream reader or writer is offered for S3 objects; callers get null.
     */
    override fun getFileReader(path: String, writeCallback: IReadFileCallback): IFileStreamController? {
        return null
    }

    override fun getFileWriter(path: String, mode: Int, writeCallback: IWriteFileCallback): IFileStreamController? {
        return null
    }

    /**
     * Always reports connected, since no connection state is tracked.
     */
    override fun isConnected(): Boolean {
        return true
    }
}
