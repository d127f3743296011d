/*
 * Manages the terminal tab strip and its quick-connect button: it shows or hides them, links the
 * TabLayout to a pager, recolors them for the active scheme and rebuilds each tab with a custom
 * title view. On the selected tab, an icon opens a popup menu. Its entries clone the connection,
 * open the color-scheme dialog, open the rename dialog or disconnect the session. The shared
 * contextMenu field holds the open popup, so a second tap closes it, and its dismiss listener
 * clears the field. Renaming ends with refreshTabTitles, which reads titles from the pager
 * adapter.
 */
package com.server.auditor.ssh.client.ssh.terminal.tabs

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.ViewPager

import com.valmenex.terminal.view.TerminalView
import com.valmenex.termius.libtermius.wrappers.SessionManager
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager
import com.google.android.material.tabs.TabLayout
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.models.connections.Connection
import com.server.auditor.ssh.client.models.connections.HostType
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter
import com.server.auditor.ssh.client.ssh.terminal.TerminalFragment
import com.server.auditor.ssh.client.ssh.terminal.TerminalFragmentPagerAdapter
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView
import com.server.auditor.ssh.client.utils.EventBusHolder
import com.server.auditor.ssh.client.utils.StoragePermissionUtils
import com.server.auditor.ssh.client.widget.ScrollableViewPager

import app.settings.AttributeFactory
import app.terminal.session.TerminalSession

/**
 * Views are looked up by id in rootViewGroup on every call rather than cached, so rootViewGroup
 * must contain all the ids used below for as long as the controller is used.
 */
class TerminalTabsController(
    private val rootViewGroup: ViewGroup,
    private val terminalFragmentViewPagerAdapter: TerminalFragmentPagerAdapter
) {
    /**
     * Holds the popup currently shown for a tab, or null. TabMenuClickListener sets it when
     * opening a popup, and MenuDismissListener resets it to null.
     */
    private var contextMenu: ListPopupWindow? = null

    var tabsEnabled = false

    /**
     * The quick-connect views are made visible first. For users without pro mode,
     * setTabsVisibility(GONE) then hides them again along with the tab bar.
     */
    init {
        rootViewGroup.findViewById<LinearLayout>(R.id.terminal_quick_connect_layout)
            .visibility = View.VISIBLE
        rootViewGroup.findViewById<FrameLayout>(R.id.terminal_quick_connect_shadow)
            .visibility = View.VISIBLE


        val storage = TermiusStorage.getInstance()
        val isProUser = storage.isProModeActive
        if (isProUser.not()) {
            setTabsVisibility(View.GONE)
        }
    }

    /**
     * Takes one of View.VISIBLE, INVISIBLE or GONE and applies it to all four views, so the
     * quick-connect button always shares the tab bar's visibility.
     */
    fun setTabsVisibility(visibility: Int) {
        rootViewGroup.findViewById<View>(R.id.tabs_background_view)
            .visibility = visibility
        rootViewGroup.findViewById<TabLayout>(R.id.terminal_tab_layout)
            .visibility = visibility
        rootViewGroup.findViewById<FrameLayout>(R.id.terminal_quick_connect_shadow)
            .visibility = visibility
        rootViewGroup.findViewById<LinearLayout>(R.id.terminal_quick_connect_layout)
            .visibility = visibility
    }

    fun setOnAddClickListener(onAddClickListener: View.OnClickListener) {
        rootViewGroup.findViewById<KeyTextView>(R.id.terminal_quick_connect)
            .setOnClickListener(onAddClickListener)
    }

    /**
     * After this call, the tab list mirrors the pager adapter's pages, and refreshTabTitles pairs
     * tabs with pages by index.
     */
    fun setupWithScrollablePager(pager: ScrollableViewPager) {
        rootViewGroup.findViewById<TabLayout>(R.id.terminal_tab_layout)
            .setupWithViewPager(pager)
    }

    /**
     * Same link as setupWithScrollablePager, except that any exception is printed and swallowed
     * instead of propagating.
     */
    fun setupWithViewPager2(pager: ViewPager) {
        try {
            rootViewGroup.findViewById<TabLayout>(R.id.terminal_tab_layout)
                .setupWithViewPager(pager)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Dark-style colors are the default. Only the exact string "Material Light" switches to the
     * light colors, so any other name, including a differently cased one, stays dark.
     */
    fun applyColorScheme(materialColorScheme: String) {
        var textColor = ContextCompat.getColor(
            rootViewGroup.context,
            R.color.terminal_tabs_text_color_dark_style
        )
        var selectedTextColor = ContextCompat.getColor(
            rootViewGroup.context,
            R.color.terminal_tabs_selected_text_color_dark_style
        )
        if ("Material Light" == materialColorScheme) {
            textColor =
                ContextCompat.getColor(rootViewGroup.context, R.color.terminal_tabs_text_color_light_style)
            selectedTextColor = ContextCompat.getColor(
                rootViewGroup.context,
                R.color.terminal_tabs_selected_text_color_light_style
            )
        }

        val storage = TermiusStorage.getInstance()
        val keyboardBackgroundTheme = storage.themeId
        // The plus icon depends on the stored themeId, not on materialColorScheme: 0 picks the
        // regular icon and every other value picks the white one.
        val plusDrawable =
            if (keyboardBackgroundTheme == 0) R.drawable.ic_quick_connect_plus else R.drawable.ic_quick_connect_plus_white

        rootViewGroup.findViewById<TabLayout>(R.id.terminal_tab_layout).run {
            setTabTextColors(textColor, selectedTextColor)
            // The selected-tab indicator reuses the selected text color, so the underline always
            // matches the active title.
            setSelectedTabIndicatorColor(selectedTextColor)
        }

        rootViewGroup.findViewById<KeyTextView>(R.id.terminal_quick_connect).let {
            setTextWithImage(it, plusDrawable)
        }
    }

    /**
     * An out-of-range position yields a null tab, and the call does nothing.
     */
    fun selectTab(position: Int) {
        rootViewGroup.findViewById<TabLayout>(R.id.terminal_tab_layout).getTabAt(position)?.select()
    }

    /**
     * Walks the TabLayout's first child, the strip of tab views, and pairs each child index i with
     * the Tab at the same index. Each tab gets a custom view, reused when present and inflated
     * otherwise. Its title comes from the adapter's getPageTitle(i), and its menu icon is shown
     * only on the selected tab.
     */
    fun refreshTabTitles() {
        val inflator = LayoutInflater.from(rootViewGroup.findViewById<TabLayout>(R.id.terminal_tab_layout).context)
        // If the first child is missing or not a ViewGroup, the safe cast yields null and no tab
        // is touched.
        val tabs = rootViewGroup.findViewById<TabLayout>(R.id.terminal_tab_layout).getChildAt(0) as? ViewGroup
        tabs?.let {
            tabs.setPadding(0, 0, 0, 0)
            for (i in 0 until tabs.childCount) {
                val tab = tabs.getChildAt(i)
                val tabLayout = rootViewGroup.findViewById<TabLayout>(R.id.terminal_tab_layout).getTabAt(i)
                if (tabLayout != null && tab != null) {
                    val customView = tabLayout.customView
                        ?: inflator.inflate(R.layout.tab_indicator_custom, tabs, false)
                    tabLayout.customView = customView

                    customView?.run {
                        val image = this.findViewById<ImageView>(R.id.image)
                        val title = this.findViewById<TextView>(R.id.title)
                        title.text = terminalFragmentViewPagerAdapter.getPageTitle(i)
                        if (tabLayout.isSelected) {
                            image.visibility = View.VISIBLE
                            // The listener captures index i. If pages are added, removed or
                            // reordered, it points at a stale position until this method runs
                            // again.
                            image.setOnClickListener(createTabMenuClickListener(i, image))
                        } else {
                            image.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    private fun showRenameDialog(position: Int) {
        // Returns without a dialog if the position has no fragment or the fragment has no
        // connection.
        val fragment = terminalFragmentViewPagerAdapter.getItemAt(position) ?: return
        val connection = fragment.connection ?: return
        val builder = AlertDialog.Builder(rootViewGroup.context)
            .setTitle(
                HtmlCompat.fromHtml(
                    "<font color='#000000'>Change title</font>",
                    0
                )
            )
        val titleDialog =
            LayoutInflater.from(rootViewGroup.context).inflate(R.layout.change_page_title_dialog, rootViewGroup, false)
        val text = titleDialog.findViewById<EditText>(R.id.text)
        // Appending the current title and enabling select-all on focus lets typing replace the
        // whole title at once.
        text.append(terminalFragmentViewPagerAdapter.getPageTitle(position))
        text.setSelectAllOnFocus(true)
        builder.setView(titleDialog)
        builder.setNegativeButton(android.R.string.cancel, DismissClickListener)
        builder.setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val titleConnection = text.text.toString()
                // The new text becomes the connection's alias. The notification for that
                // connection (id narrowed to Int) is updated and the titles rebuilt, so the tab
                // shows the new name.
                connection.alias = titleConnection
                SessionManager.getInstance().updateNotification(connection.id.toInt())
                refreshTabTitles()
            }
        })
        val dialog = builder.create()
        val window = dialog.window
        window?.run { setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) }
        dialog.show()
        // getButton is called only after show(), because AlertDialog creates its buttons when
        // first shown.
        val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val cancelButton = dialog.getButton((AlertDialog.BUTTON_NEGATIVE))
        okButton.setTextColor(Color.BLACK)
        cancelButton.setTextColor(Color.BLACK)
    }


    /**
     * Precondition: the fragment's view must already exist, since view!! throws otherwise.
     */
    private fun showColorSchemeDialog(terminalSession: TerminalSession, position: Int) {
        val terminalFragment = terminalFragmentViewPagerAdapter.getItemAt(position) ?: return
        val connection = terminalFragment.connection ?: return
        val terminalView: TerminalView = terminalFragment.view!!.findViewById(R.id.terminalView)
        val selectedColorScheme = connection.colorScheme

        val builder = AlertDialog.Builder(rootViewGroup.context)
            .setTitle(R.string.chooseColorScheme)
        val dialogLayout =
            LayoutInflater.from(rootViewGroup.context).inflate(R.layout.color_scheme_choose_dialog, rootViewGroup, false)
        val schemeGridView = dialogLayout.findViewById<GridView>(R.id.scheme_grid_view)
        // The initial highlight is the index of the current scheme in COLOR_SCHEMES. A null or
        // unknown scheme gives -1, so no cell starts highlighted.
        val schemeAdapter =
            ColorSchemeAdapter(rootViewGroup.context, AttributeFactory.COLOR_SCHEMES.indexOf(selectedColorScheme))
        schemeGridView.adapter = schemeAdapter
        builder.setView(dialogLayout)
        // Although labelled OK, this button cancels the dialog. Grid taps apply schemes
        // immediately, so closing keeps the last choice.
        builder.setNegativeButton(android.R.string.ok, CancelClickListener)
        // Reset gets no listener here. ColorSchemeShowListener installs a View click listener
        // after show, which replaces the default dismiss so pressing Reset leaves the dialog open.
        builder.setNeutralButton(R.string.reset, null)
        val dialog = builder.create()

        dialog.setOnShowListener(
            ColorSchemeShowListener(
                schemeAdapter,
                selectedColorScheme,
                connection,
                terminalSession,
                terminalView,
                schemeGridView
            )
        )
        dialog.show()
    }

    // Shows the given drawable as an image span in place of text.
    private fun setTextWithImage(textView: TextView, resId: Int) {
        val imageSpan = ImageSpan(rootViewGroup.context, resId)
        // The single placeholder character at 0..1 is covered by the span, so only the icon is
        // drawn.
        val ssb = SpannableStringBuilder("g")
        ssb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.setText(ssb, TextView.BufferType.SPANNABLE)
    }

    private fun createTabMenuClickListener(position: Int, anchorView: View): View.OnClickListener {
       return TabMenuClickListener(position, anchorView)
    }

    /**
     * Each instance is tied to one tab index and one anchor icon, both fixed at creation by
     * refreshTabTitles.
     */
    inner class TabMenuClickListener(
        private val position: Int,
        private val anchorView: View
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // TabsEvent is posted on every tap, even when no fragment exists at this position.
            EventBusHolder.getEventBus().post(TabsEvent())
            val fragment = terminalFragmentViewPagerAdapter.getItemAt(position) ?: return
            // The session id is captured now and resolved to a TerminalSession only when a menu
            // item is picked.
            val sessionId = fragment.getSession()
            // A tap while the popup is showing only closes it. Otherwise a new modal popup is
            // built, anchored to the tab icon, with a fixed width taken from a dimension resource.
            if (contextMenu != null && contextMenu!!.isShowing) {
                contextMenu?.dismiss()
            } else {
                contextMenu = ListPopupWindow(rootViewGroup.context)
                contextMenu?.setModal(true)
                val contextMenuAdapter =
                    TabContextMenuAdapter(rootViewGroup.context, MenuItemSelectListener(sessionId, fragment))
                contextMenu?.run {
                    anchorView = this@TabMenuClickListener.anchorView
                    val widthInPx =
                        rootViewGroup.context.resources.getDimension(R.dimen.tab_context_menu_width).toInt()
                    setContentWidth(widthInPx)
                    setAdapter(contextMenuAdapter)
                    setOnDismissListener(MenuDismissListener(this))
                    show()
                }
            }
        }

        /**
         * Runs on every dismissal, whether caused by a tap outside, a second icon tap or an item
         * pick. Clearing the field makes the next tap build a fresh popup.
         */
        inner class MenuDismissListener(
            private val window: ListPopupWindow
        ) : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                window.setOnDismissListener(null)
                contextMenu = null
            }
        }

        /**
         * Maps menu ids: 0 clones the connection, 1 opens the color-scheme dialog, 2 renames the
         * tab and 3 disconnects the session. Any other id only closes the popup.
         */
        inner class MenuItemSelectListener(
            private val sessionId: Int,
            private val fragment: TerminalFragment
        ) : TabContextMenuAdapter.TabContextMenuCallback {
            override fun onItemSelected(id: Int) {
                // Returns if the popup was already dismissed, because contextMenu is null once
                // MenuDismissListener has run.
                if (contextMenu == null) {
                    return
                }
                contextMenu?.dismiss()
                // The lookup happens for every id, but only id 1 uses the result. A null session
                // means no dialog opens.
                val terminalSession = SessionManager.getInstance().getTerminalSession(sessionId)
                when (id) {
                    0 -> {
                        // For local hosts without write-storage permission, the permission is
                        // requested with request code 10 and nothing is cloned. The user must pick
                        // the item again after granting it.
                        if (fragment.connection?.hostType == HostType.local &&
                            !StoragePermissionUtils.hasWriteExternalStoragePermission(fragment.activity)
                        ) {
                            StoragePermissionUtils.requestWriteExternalStoragePermission(
                                fragment,
                                10
                            )
                        } else {
                            // If cloneConnection returns null, no session is started.
                            fragment.connection?.cloneConnection()?.let { cloned ->
                                TerminalConnectionManager.startTerminalSession(rootViewGroup.context, cloned)
                            }
                        }
                    }
                    1 -> {
                        terminalSession?.let { showColorSchemeDialog(it, position) }
                    }
                    2 -> {
                        showRenameDialog(position)
                    }
                    3 -> {
                        // Disconnecting passes true along with the session id captured when the
                        // popup was opened.
                        SessionManager.getInstance().disconnectTerminalSession(sessionId, true)
                    }
                }
            }
        }

    }

    /**
     * Closes the dialog with dismiss(), which does not invoke an OnCancelListener.
     * CancelClickListener uses cancel(), which does.
     */
    object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
        }

    }


    object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Wires the dialog's controls in onShow, because the neutral button exists only once the
     * dialog is shown. colorScheme is the scheme from when the dialog opened, and it serves as the
     * reference for Reset.
     */
    class ColorSchemeShowListener(
        private val adapter: ColorSchemeAdapter,
        private val colorScheme: String?,
        private val connection: Connection,
        private val terminalSession: TerminalSession,
        private val terminalView: TerminalView,
        private val gridView: GridView
    ) : DialogInterface.OnShowListener {
        override fun onShow(dialog: DialogInterface) {
            val neutralButton = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL)
            neutralButton.setOnClickListener {
                // Reset restores the scheme captured when the dialog opened. If that scheme is
                // null or not in COLOR_SCHEMES, indexOf gives -1, so no cell is highlighted.
                adapter.selectedPosition = AttributeFactory.COLOR_SCHEMES.indexOf(colorScheme)
                connection.colorScheme = colorScheme
                val attrs = AttributeFactory.createEmulationConfig(connection.colorScheme)
                val emu = terminalSession.emulator
                emu.setAttributes(attrs)
                // postInvalidate schedules a redraw so the terminal repaints with the restored
                // attributes.
                terminalView.postInvalidate()

                adapter.notifyDataSetChanged()
                neutralButton.isEnabled = false
            }
            // Reset starts disabled. It is enabled only while the chosen scheme differs from the
            // one the dialog opened with.
            neutralButton.isEnabled = false
            gridView.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    adapter.selectedPosition = position
                    // Each tap writes the chosen scheme to the connection and pushes new emulator
                    // attributes at once. Example: if the dialog opened on the scheme at index 2,
                    // tapping index 5 enables Reset, and tapping index 2 again disables it.
                    connection.colorScheme = AttributeFactory.COLOR_SCHEMES[position]
                    val attrs = AttributeFactory.createEmulationConfig(connection.colorScheme)
                    val emu = terminalSession.emulator
                    emu.setAttributes(attrs)
                    terminalView.postInvalidate()

                    // notifyDataSetChanged makes the grid redraw so the highlight moves to the
                    // tapped cell.
                    adapter.notifyDataSetChanged()
                    neutralButton.isEnabled = AttributeFactory.COLOR_SCHEMES[position] != colorScheme
                }
        }

    }

    /**
     * Carries no data. Posting it signals only that a tab's menu icon was tapped.
     */
    class TabsEvent
}
