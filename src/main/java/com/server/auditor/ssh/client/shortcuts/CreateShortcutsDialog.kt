/*
 * Lets the user pick four distinct keys from a grid and saves them as a new shortcut row. Grid
 * taps add entries to `commands` and fill the next of four `KeyTextView` slots. Backspace empties
 * the last slot, and the save icon's alpha shows whether the input is complete. On save, a
 * `ShortcutsTrainDBModel` is written through the adapter and an activity-scoped
 * `ShortcutsViewModel` is signalled. `onViewCreated` must run before `onResume` and
 * `onDestroyView`, because it assigns the lateinit adapter and the grid controller they use.
 */
package com.server.auditor.ssh.client.shortcuts

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.server.auditor.ssh.client.IdResources
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel
import com.server.auditor.ssh.client.onboarding.OnboardingActivity
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyStyler
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView
import com.server.auditor.ssh.client.ui.GridColumnController

class CreateShortcutsDialog : DialogFragment() {
    /**
     * Taken from the `AdapterRegistry` singleton when the fragment is constructed, before any view
     * exists.
     */
    private val shortcutsTrainDBAdapter: ShortcutsTrainDBAdapter = AdapterRegistry.getInstance().shortcutsTrainDBAdapter
    /**
     * Holds the chosen keys in tap order: entry i is shown in `editKeys[i]`. Only `setupKeysGrid`
     * and the backspace listener change it.
     */
    private val commands = ArrayList<String>(4)
    /**
     * True only for exactly four non-empty keys. For example, three keys, or four with one empty
     * string, gives false.
     */
    private val isInputComplete: Boolean
        get() {
            if (commands.size != 4) return false
            for (command in commands) {
                if (TextUtils.isEmpty(command)) return false
            }
            return true
        }
    private var toast: Toast? = null
    private lateinit var keysRecyclerAdapter: ShortcutsAdapter
    private lateinit var editKeys: Array<KeyTextView>
    private lateinit var createShortcutsViewModel: ShortcutsViewModel
    private lateinit var gridLayoutManagerComponent: GridColumnController
    /**
     * On tablets the fragment runs as a dialog and is dismissed. Otherwise it sits on the back
     * stack and is popped, and `fragmentManager` must be non-null.
     */
    private fun closeDialog() {
        if (resources.getBoolean(R.bool.isTablet)) {
            dismiss()
        } else {
            fragmentManager!!.popBackStack()
        }
    }

    private fun setupKeysGrid() {
        // The adapter gets three callbacks: one that records a tapped key, one that shows a key
        // name in a toast beside a view, and one that opens `OnboardingActivity`.
        keysRecyclerAdapter = ShortcutsAdapter(object : ((String) -> Unit) {
            override fun invoke(key: String) {
                if (toast != null) {
                    toast!!.cancel()
                }
                // A duplicate key is rejected with a toast. A fifth distinct key is ignored
                // silently, but the save button is still refreshed.
                if (!commands.contains(key)) {
                    if (commands.size < 4) {
                        commands.add(key)
                        // After the add, `commands.size - 1` is the new key's slot. For example,
                        // the second key goes to `editKeys[1]` and is bound with position 2.
                        KeyStyler.applyTheme("Non Terminal Light", editKeys[commands.size - 1])
                        KeyStyler.bindKey("Non Terminal Light", editKeys[commands.size - 1], key, commands.size, true)
                    }
                } else {
                    Toast.makeText(activity, R.string.shortcut_already_in_group, Toast.LENGTH_SHORT).show()
                }
                updateSaveButton()
            }
        }, object : ((View, String) -> Unit) {
            override fun invoke(v: View, key: String) {
                if (toast != null) {
                    toast!!.cancel()
                }
                // Any earlier toast is cancelled above, so only one key-name toast is visible at a
                // time.
                toast = Toast.makeText(v.context, key, Toast.LENGTH_SHORT)
                // The toast is positioned only while the fragment is attached to an activity,
                // since the window comes from that activity.
                activity?.run { toast?.let { positionToast(it, v, window) } }
                if (toast != null) {
                    toast!!.show()
                }
            }
        }, object : ((String) -> Unit) {
            override fun invoke(key: String) {
                // Uses the host activity as the context and passes 116 unchanged.
                activity?.run { OnboardingActivity.start(this, 116) }
            }
        })
        keysRecyclerAdapter.reloadItems()
        val grid_keys: RecyclerView = requireView().findViewById<RecyclerView>(IdResources.grid_view_keys)
        grid_keys.adapter = keysRecyclerAdapter
    }

    private fun saveShortcut(): Boolean {
        if (!isInputComplete) return false
        val minOrder = shortcutsTrainDBAdapter.minOrder
        // The new row gets an order 100 below the current minimum. For example, a minimum of 0
        // gives -100, and -250 gives -350.
        val shortcut = ShortcutsTrainDBModel(commands.toTypedArray(), minOrder - 100.0)
        shortcutsTrainDBAdapter.add(shortcut)
        // Observers of the shared view model's `refreshSignal` are told to reload.
        createShortcutsViewModel.refreshSignal.value = true
        return true
    }

    /**
     * Only the look changes; the click handler still re-checks `isInputComplete` through
     * `saveShortcut`.
     */
    private fun updateSaveButton() {
        val save = requireView().findViewById<ImageView>(IdResources.save)
        if (isInputComplete) {
            save.alpha = 1f
        } else {
            save.alpha = 0.5f
        }
    }

    // Places the toast horizontally centered just above the given view.
    private fun positionToast(toast: Toast, view: View, window: Window) {
        val displayFrame = android.graphics.Rect()
        window.decorView.getWindowVisibleDisplayFrame(displayFrame)
        val viewLocation = IntArray(2)
        view.getLocationInWindow(viewLocation)
        val viewLeft = viewLocation[0] - displayFrame.left
        val viewTop = viewLocation[1] - displayFrame.top
        val metrics = android.util.DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.UNSPECIFIED)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.UNSPECIFIED)
        toast.view.measure(widthSpec, heightSpec)
        val toastWidth = toast.view.measuredWidth
        val toastHeight = toast.view.measuredHeight
        // For example, a view at left 100 and 80 wide with a 120-wide toast gives x = 100 + (80 -
        // 120) / 2 = 80. y then lifts the toast 10dp above the view's top.
        val x = viewLeft + (view.width - toastWidth) / 2
        val y = (viewTop - toastHeight - 10 * metrics.density).toInt()
        toast.setGravity(Gravity.TOP or Gravity.START, x, y)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.create_shortcuts_dialog_fullscreen, container, false)
        // Only phone layouts fit system windows, matching the full-screen back-stack mode used by
        // `closeDialog`.
        v.fitsSystemWindows = !resources.getBoolean(R.bool.isTablet)
        return v
    }

    override fun onDestroyView() {
        gridLayoutManagerComponent.detach()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the grid items on every resume; `keysRecyclerAdapter` is already set because
        // `onViewCreated` runs first.
        keysRecyclerAdapter.reloadItems()
        keysRecyclerAdapter.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        // The window layout is applied only when a dialog and its window exist. It makes the
        // dialog fill the screen with a transparent background and padding from resources.
        val dialog = dialog
        dialog?.let {
            val window = it.window
            window?.let {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                val paddings = resources.getDimension(R.dimen.create_shortcut_dialog_paddings).toInt()
                val top = resources.getDimension(R.dimen.create_shortcut_dialog_padding_top).toInt()
                window.decorView.setPadding(paddings, top, paddings, paddings)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity!!
        // Scoping the view model to the activity lets other fragments of that activity observe
        // `refreshSignal`.
        val viewModelProvider = ViewModelProviders.of(activity)
        createShortcutsViewModel = viewModelProvider.get(ShortcutsViewModel::class.java)
        setupKeysGrid()
        // Slot order here must match the indices of `commands`, because both the tap callback and
        // backspace address slots by `commands.size - 1`.
        editKeys = arrayOf(
                requireView().findViewById<KeyTextView>(IdResources.key_edit1),
                requireView().findViewById<KeyTextView>(IdResources.key_edit2),
                requireView().findViewById<KeyTextView>(IdResources.key_edit3),
                requireView().findViewById<KeyTextView>(IdResources.key_edit4)
        )
        for (key in editKeys) {
            key.setState(KeyTextView.KeyState.Initial)
        }
        val backspace = view.findViewById<View>(R.id.key_backspace) as TextView
        KeyStyler.applyTheme("Non Terminal Light", backspace)
        val storage = TermiusStorage.getInstance()
        // A theme id of 0 picks the black backspace icon; any other id picks the light one.
        if (storage.getThemeId() == 0) {
            KeyStyler.setKeyIcon(backspace, R.drawable.ic_backspace_black)
        } else {
            KeyStyler.setKeyIcon(backspace, R.drawable.ic_backspace_light)
        }
        backspace.setOnClickListener {
            // The slot is cleared before the removal, so the index still points at the last key.
            // For example, with three keys, `editKeys[2]` is cleared with position 3, then
            // `commands` drops to two.
            if (commands.size > 0) {
                KeyStyler.applyTheme("Non Terminal Light", editKeys[commands.size - 1])
                KeyStyler.bindKey("Non Terminal Light", editKeys[commands.size - 1], "", commands.size, false)
                commands.removeAt(commands.size - 1)
                updateSaveButton()
            }
        }
        view.findViewById<View>(R.id.cancel)?.setOnClickListener { closeDialog() }
        val save = requireView().findViewById<ImageView>(IdResources.save)
        save.setOnClickListener {
            // A failed save, meaning fewer than four keys, keeps the dialog open and shows an
            // error toast.
            if (saveShortcut()) {
                closeDialog()
            } else {
                Toast.makeText(context, R.string.shortcuts_edit_empty_error_toast, Toast.LENGTH_SHORT).show()
            }
        }
        updateSaveButton()
        // The controller sets grid columns from `key_column_width` and must be detached in
        // `onDestroyView`.
        gridLayoutManagerComponent = GridColumnController()
        val grid: RecyclerView = requireView().findViewById(IdResources.grid_view_keys)
        gridLayoutManagerComponent.attachWithColumnWidth(activity, grid, activity.resources.getDimensionPixelSize(R.dimen.key_column_width))
    }
}
