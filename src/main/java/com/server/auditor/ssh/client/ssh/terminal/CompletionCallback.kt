/*
 * Connects CompletionController results to the activity's shared completion popup, buffer and
 * adapter. onRecorded fills the buffer and installs a row listener bound to the current prefix. It
 * also marks the cursor position and shows the popup; onReset clears all of that. UI changes are
 * posted to a TerminalView so they run on that view's thread. Picking a row either types the rest
 * of a completion word and increments its use counter, or erases the prefix and types a snippet
 * expression.
 */
package com.server.auditor.ssh.client.ssh.terminal

import com.valmenex.terminal.view.TerminalView
import com.server.auditor.ssh.client.IdResources
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.database.models.SnippetDBModel
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionTable
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker
import com.server.auditor.ssh.client.widget.ScrollableViewPager
import app.terminal.KeyCode
import app.terminal.KeyMapper
import app.completion.CompletionController
import app.completion.CompletionRecord

internal class CompletionCallback(private val activity: TerminalActivity, private val fragment: TerminalFragment) : CompletionController.ControllerCallback {

    /**
     * These three fields hold the last selection. onReset sends them to analytics when the popup
     * is showing, then clears them.
     */
    private var currentInput = ""
    private var replaceStart: Int? = null
    private var replaceEnd: Int? = null

    /**
     * State is cleared right away, before the posted UI cleanup. If the fragment has no view, the
     * cleanup is skipped.
     */
    override fun onReset() {
        if (activity.isFinishing) {
            return
        }
        if (activity.completionPopup.isShowing()) {
            AnalyticsTracker.getInstance().trackCompletion(currentInput, replaceStart, replaceEnd)
        }
        resetState()
        fragment.view?.findViewById<TerminalView>(R.id.terminalView)?.apply {
            post {
                activity.completionBuffer.items.clear()
                activity.completionAdapter.refresh()
                activity.completionPopup.dismiss()
                // Passing null clears the cursor marker that onRecorded set.
                terminalSession?.emulator?.setCursorPosition(null)
                postInvalidate()
            }
        }
    }

    override fun onRecorded(resultBundle: CompletionRecord) {
        val candidates = resultBundle.candidates
        if (candidates.isNotEmpty()) {
            // The post is queued through the view of the pager's visible fragment, but the buffer
            // and cursor updates target this callback's own fragment. requireView throws if that
            // fragment's view is gone by the time the post runs.
            val currentFragment = activity.pagerAdapter.getItemAt(activity.findViewById<ScrollableViewPager>(IdResources.terminal_view_pager).currentItem);
            currentFragment?.also { terminalFragment ->
                val terminalView = terminalFragment.view?.findViewById<TerminalView>(IdResources.terminalView)
                terminalView?.apply {
                    post {
                        val completions = resultBundle.candidates
                        val prefix = resultBundle.prefix
                        val fragmentTerminalView = fragment.requireView().findViewById<TerminalView>(IdResources.terminalView)
                        activity.completionBuffer.items.clear()
                        activity.completionBuffer.items.addAll(completions)
                        // A new listener is installed for each result, so clicks always use this
                        // result's prefix.
                        activity.completionAdapter.setListener(createSelectionListener(prefix))
                        fragmentTerminalView.terminalSession?.emulator?.setCursorPosition(resultBundle)
                        fragmentTerminalView.postInvalidate()
                        activity.completionAdapter.setPrefixLength(prefix.length)
                        activity.completionAdapter.refresh()
                        activity.completionPopup.show(completions.size, fragmentTerminalView)
                    }
                }
            }
        } else {
            onReset()
        }
    }

    private fun resetState() {
        currentInput = ""
        replaceStart = null
        replaceEnd = null
    }

    private fun createSelectionListener(prefix: String) = object : CompletionTable.OnRowClickListener {
        override fun onRowClick(position: Int) {
            val terminalView = fragment.requireView().findViewById<TerminalView>(IdResources.terminalView)
            val completionDBAdapter = AdapterRegistry.getInstance().completionDBAdapter
            val item = activity.completionAdapter.getItem(position)
            if (!item.hasWordId()) {
                val keys = item.toString()
                val indexOf = keys.indexOf(prefix)
                // Text is typed only when the entry starts with the prefix. For example, prefix
                // "gi" and entry "git" send "t ".
                if (indexOf == 0) {
                    val replacement = keys.substring(indexOf + prefix.length, keys.length) + " "
                    terminalView.terminalSession?.sendChars(replacement.toCharArray())
                    currentInput = "yes"
                    replaceStart = prefix.length
                    // replaceEnd stores the clicked row position, not a text offset.
                    replaceEnd = position
                }
                // The use-counter update runs on a new thread to keep the click handler off the
                // database. A null sourceId or a missing row changes nothing.
                Thread {
                    val sourceId = item.sourceId
                    sourceId?.let {
                        val local = completionDBAdapter.getItemByLocalId(sourceId)
                        if (local != null) {
                            local.useCounter += 1
                            local.setUpdated(System.currentTimeMillis())
                            completionDBAdapter.editByLocalId(sourceId, local.toContentValues())
                        }
                    }
                }.start()
            } else {
                val snippetDBAdapter = AdapterRegistry.getInstance().snippetDBAdapter
                val item = item.wordId
                // Sends one backspace per prefix character, then the expression and a space. For
                // example, prefix "ls" and expression "ls -la" send two backspaces and then "ls
                // -la ".
                snippetDBAdapter.getItemByLocalId(item).let { (it as SnippetDBModel).expression }.let { expression ->
                    val autocompleteBackspace: CharArray = KeyMapper.toChars(KeyCode.Key_BackSpace)
                    var remRes: CharArray = charArrayOf()
                    for (i in 0 until prefix.length) {
                        remRes += autocompleteBackspace
                    }
                    remRes += (expression + " ").toCharArray()
                    terminalView.terminalSession?.sendChars(remRes)
                }
            }
            // Runs after both branches, so the next completion starts with an empty history.
            terminalView.terminalSession?.completionHandler?.clearHistory()
        }
    }
}
