/*
 * Builds an in-memory tree of S3 object summaries from their keys and answers questions about it.
 * insert walks a key's path segments downward, reusing or creating folder nodes, and attaches the
 * summary to a new file node, a new folder node, or the folder reached when only an empty segment
 * remains. The query methods recurse over folders and files. getTotalSize sums sizes,
 * getLatestModified takes the newest date, find searches depth-first with folders before files,
 * and getChildren lists folders, then files.
 */
package app.storage.s3

import com.amazonaws.services.s3.model.S3ObjectSummary
import java.util.Date

// This is a utility class for "pre-rendering" the tree of many S3Nodes.
// Folder paths end with '/'; a child's path starts with its parent's path.
class S3Node(name: String, fullPath: String) {
    private var name: String
    private var fullPath: String
    /**
     * Stays null for folders created only as intermediate steps of a longer key.
     */
    private var summary: S3ObjectSummary? = null
    private var folders: MutableList<S3Node> = ArrayList()
    private var files: MutableList<S3Node> = ArrayList()

    /**
     * Consumes pathParts: removeAt on a subList view also removes from the caller's list, so the
     * list must not be reused afterwards. Example: parts [a, b.txt] create or reuse folder
     * currentPath + "a/", then add file "a/b.txt" under it.
     */
    fun insert(currentPath: String, pathParts: MutableList<String>, item: S3ObjectSummary) {
        if (pathParts.isEmpty()) {
            return
        }

        // Leading empty segments are dropped. A lone empty segment means the key ended at this
        // folder, so the folder takes the item as its own summary. For example, parts [a, b, ""]
        // reach folder "a/b/" with [""] left.
        while (pathParts[0] == "") {
            if (pathParts.size > 1) {
                pathParts.removeAt(0)
            } else {
                this.summary = item
                return
            }
        }

        // The last segment becomes a leaf. It is a file node when the key has no trailing '/',
        // otherwise a folder node whose path gets '/' so that isDirectory reports it.
        if (pathParts.size == 1 && !item.getKey().endsWith("/")) {
            val fileNode = S3Node(pathParts[0], currentPath + pathParts[0])
            fileNode.summary = item
            files.add(fileNode)
            return
        } else if (pathParts.size == 1 && item.getKey().endsWith("/")) {
            val folderNode = S3Node(pathParts[0], currentPath + pathParts[0] + "/")
            folderNode.summary = item
            folders.add(folderNode)
            return
        }

        // A probe node is matched through equals on path and name, so keys sharing a prefix share
        // one folder. A match has the probe's fullPath, so either value can be passed down.
        val nextFolder = S3Node(pathParts[0], currentPath + pathParts[0] + "/")

        val folderIndex = folders.indexOf(nextFolder)
        if (folderIndex == -1) {
            folders.add(nextFolder)
            nextFolder.insert(nextFolder.fullPath, pathParts.subList(1, pathParts.size), item)
        } else {
            folders[folderIndex].insert(nextFolder.fullPath, pathParts.subList(1, pathParts.size), item)
        }
    }

    fun getSummary(): S3ObjectSummary? {
        return this.summary
    }

    fun getFullPath(): String {
        return this.fullPath
    }

    /**
     * The node's own summary date wins. Otherwise it returns the newest date among all
     * descendants, skipping null results, so a subtree with no summaries returns null.
     */
    fun getLatestModified(): Date? {
        if (this.summary != null) {
            return this.summary!!.getLastModified()
        } else {
            var latestMod: Date? = null
            for (file in files) {
                if (latestMod == null) {
                    latestMod = file.getLatestModified()
                } else {
                    val childLatestMod = file.getLatestModified()
                    if (childLatestMod != null && childLatestMod.after(latestMod)) {
                        latestMod = childLatestMod
                    }
                }
            }
            for (folder in folders) {
                if (latestMod == null) {
                    latestMod = folder.getLatestModified()
                } else {
                    val childLatestMod = folder.getLatestModified()
                    if (childLatestMod != null && childLatestMod.after(latestMod)) {
                        latestMod = childLatestMod
                    }
                }
            }
            return latestMod
        }
    }

    fun getName(): String {
        return this.name
    }

    /**
     * Adds the node's own object size to every descendant's, so folder marker objects count too.
     */
    fun getTotalSize(): Long {
        var totalSize: Long = 0
        if (this.summary != null) {
            totalSize += this.summary!!.getSize()
        }
        for (file in files) {
            totalSize += file.getTotalSize()
        }
        for (folder in folders) {
            totalSize += folder.getTotalSize()
        }
        return totalSize
    }

    fun isDirectory(): Boolean {
        return this.fullPath.endsWith("/")
    }

    override fun equals(other: Any?): Boolean {
        val otherNode = other as S3Node?
        return otherNode?.fullPath == this.fullPath && otherNode?.name == this.name
    }

    /**
     * Hashes only fullPath, which agrees with equals because equal nodes share fullPath.
     */
    override fun hashCode(): Int {
        return this.fullPath.hashCode()
    }

    override fun toString(): String {
        return this.name
    }

    /**
     * Builds a new list on each call, so changing it does not alter the tree.
     */
    fun getChildren(): List<S3Node>? {
        var children = mutableListOf<S3Node>()
        children.addAll(folders)
        children.addAll(files)
        return children
    }

    /**
     * Compares after dropping one leading '/' from this node's path, so a node at "/a/" matches
     * "a/". The first hit wins.
     */
    fun find(path: String): S3Node? {
        var ownPath = this.fullPath
        if (ownPath.startsWith("/")) {
            ownPath = ownPath.substring(1)
        }
        if (ownPath == path) {
            return this
        } else {
            var result: S3Node? = null
            for (entry in folders) {
                result = entry.find(path)
                if (result != null) {
                    break
                }
            }
            if (result == null) {
                for (entry in files) {
                    result = entry.find(path)
                    if (result != null) {
                        return result
                    }
                }
            }

            return result
        }
    }

    init {
        this.name = name
        this.fullPath = fullPath
    }
}
