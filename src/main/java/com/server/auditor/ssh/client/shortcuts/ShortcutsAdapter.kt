/*
 * Supplies a RecyclerView with the shortcut keys from eight default rows, plus an extra row when
 * storage enables it, with a marker string between rows. reloadItems builds one flat list of
 * strings. getItemViewType turns the marker into a divider view and every other string into a
 * styled KeyTextView. Binding chooses between the normal click handler and a pro handler, and dims
 * pro keys while pro mode is off. Long clicks always go to the same handler and are reported as
 * consumed.
 */
package com.server.auditor.ssh.client.shortcuts

import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import androidx.recyclerview.widget.RecyclerView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.DefaultShortcuts
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyStyler
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView

class ShortcutsAdapter(private val onItemClick: (String) -> Unit, private val onItemLongClick: (View, String) -> Unit, private val onProItemClick: (String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shortcut strings and DIVIDER_SHORTCUT markers in display order. Only reloadItems fills it,
     * and it does not call any notify method itself.
     */
    private val items = ArrayList<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val context = parent.context
        // Key holders get a KeyTextView built in code, with its height taken from the key
        // dimension. Divider holders get an inflated layout with a fixed pixel height.
        if (viewType == VIEW_TYPE_ITEM) {
            val view = KeyTextView(parent.context).apply {
                // getDimension returns pixels as a float, and toInt truncates the fraction.
                layoutParams =
                    AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context.resources.getDimension(R.dimen.key_text_view_height).toInt())
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, 0)
                maxLines = 1
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
                state = KeyTextView.KeyState.Initial
            }
            viewHolder = PlaceholderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.divider, parent, false)
            val height = context.resources.getDimensionPixelOffset(R.dimen.divider_view_height)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            viewHolder = PlaceholderViewHolder(view)
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // Matching is by string value, so any shortcut string equal to the marker would also be
        // drawn as a divider.
        return if (items[position] == DIVIDER_SHORTCUT) VIEW_TYPE_DIVIDER else VIEW_TYPE_ITEM
    }

    fun reloadItems() {
        items.clear()

        items.addAll(DefaultShortcuts.shortcutsRow1)
        items.add(DIVIDER_SHORTCUT)
        items.addAll(DefaultShortcuts.shortcutsRow2)
        items.add(DIVIDER_SHORTCUT)
        items.addAll(DefaultShortcuts.shortcutsRow3)
        items.add(DIVIDER_SHORTCUT)
        items.addAll(DefaultShortcuts.shortcutsRow4)
        items.add(DIVIDER_SHORTCUT)
        items.addAll(DefaultShortcuts.shortcutsRow5)
        items.add(DIVIDER_SHORTCUT)
        items.addAll(DefaultShortcuts.shortcutsRow6)
        items.add(DIVIDER_SHORTCUT)
        items.addAll(DefaultShortcuts.shortcutsRow7)
        items.add(DIVIDER_SHORTCUT)
        items.addAll(DefaultShortcuts.shortcutsRow8)

        // Add separator before extra shortcuts
        val termiusStorage = TermiusStorage.getInstance()
        // The divider before the extra row is added only when the extra row itself is added.
        if (termiusStorage.isExtraShortcutsEnabled) {
            items.add(DIVIDER_SHORTCUT)
            items.addAll(DefaultShortcuts.extraShortcuts)
        }

        // Removes adjacent equal entries, so two markers in a row, produced by an empty default
        // row, become one. For example, [a, divider, divider, b] becomes [a, divider, b]. i
        // advances only when nothing was removed, so a run of three equal entries shrinks to one.
        // Equal keys that sit side by side are merged too. A marker at index 0 stays.
        var i = 1
        while (i < items.size) {
            if (items[i] == items[i-1]) {
                items.removeAt(i)
            } else {
                i++
            }
        }
    }

    private fun dispatchItemClick(item: String) =
        onItemClick(item)

    private fun dispatchLongClick(view: View, item: String): Boolean {
        onItemLongClick(view, item)
        // Returning true tells the view the long click was consumed, so no click follows it.
        return true
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == VIEW_TYPE_ITEM) {
            val v = holder.itemView as KeyTextView
            val item = items[position]
            // Every key is styled with this fixed theme name, whatever terminal theme is active.
            KeyStyler.applyTheme("Non Terminal Light", v)
            KeyStyler.bindKey("Non Terminal Light", v, item, position, false)

            val termiusStorage = TermiusStorage.getInstance()
            // A key is fully active when pro mode is on or when it is not in PRO_SHORTCUTS.
            // Otherwise it is drawn at quarter opacity, and a tap goes to onProItemClick. Both
            // branches set both listeners because recycled holders keep the listeners from their
            // previous position.
            if (termiusStorage.isProModeActive || !DefaultShortcuts.PRO_SHORTCUTS.contains(item)) {
                v.alpha = 1f
                v.setOnClickListener { dispatchItemClick(item) }
                v.setOnLongClickListener { view -> dispatchLongClick(view, item) }
            } else {
                v.alpha = 0.25f
                v.setOnClickListener { onProItemClick(item) }
                v.setOnLongClickListener { view -> dispatchLongClick(view, item) }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    companion object {

        /**
         * The marker stored in items for divider rows. VIEW_TYPE_DIVIDER and VIEW_TYPE_ITEM are
         * the only two values getItemViewType returns.
         */
        private const val DIVIDER_SHORTCUT = "divider_shortcut"
        private const val VIEW_TYPE_DIVIDER = -1
        private const val VIEW_TYPE_ITEM = 1
    }
}
