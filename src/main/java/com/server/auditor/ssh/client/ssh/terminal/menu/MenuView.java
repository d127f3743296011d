/*
 * Builds and places the terminal's floating copy and paste bar. The owner first hands over the
 * menu, the click listener, the terminal view and the anchor rectangle. show() rebuilds the
 * buttons with refresh(), measures the bar, and opens or moves the popup relative to the view's
 * position in the window. Selection text from setSelectionInfo decides which copy items are
 * enabled when the bar is next rebuilt. After release() the popup and view are cleared, so show,
 * isShowing and dismiss all do nothing.
 */
package com.server.auditor.ssh.client.ssh.terminal.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valmenex.terminal.view.TerminalView;

/**
 * The floating bar of the terminal's copy and paste menu: one button for each visible item of the
 * menu, shown above the anchor rectangle of the terminal view (below it when there is no room).
 * Items that act on the selection are disabled while nothing is selected.
 */
class MenuView {
    private final Context context;
    private final Window window;
    private final LinearLayout bar;
    private PopupWindow popup;
    private Menu menu;
    private MenuItem.OnMenuItemClickListener listener;
    private TerminalView terminalView;
    /**
     * Kept by reference as given, in the terminal view's own coordinates.
     */
    private Rect anchorRect = new Rect();
    /**
     * Never null, because refresh checks it with isEmpty.
     */
    private String selectionInfo = "";

    MenuView(Context context, Window window) {
        this.context = context;
        this.window = window;
        bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        popup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Rebuilds the buttons at once. Later changes to the selection take effect only at the next
     * refresh or show.
     */
    void setMenu(Menu menu) {
        this.menu = menu;
        refresh();
    }

    void setMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    void setTerminalView(TerminalView terminalView) {
        this.terminalView = terminalView;
    }

    void setSelectionInfo(String selectionInfo) {
        this.selectionInfo = selectionInfo == null ? "" : selectionInfo;
    }

    void setAnchorRect(Rect anchorRect) {
        this.anchorRect = anchorRect;
    }

    /** Rebuilds the buttons from the menu's visible items. */
    void refresh() {
        bar.removeAllViews();
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            Button button = new Button(context);
            button.setText(item.getTitle());
            // Example: a copy_menu item while selectionInfo is "" is disabled, except select_all.
            // Items outside that group follow only their own enabled flag.
            button.setEnabled(item.isEnabled() && (item.getGroupId() != com.server.auditor.ssh.client.R.id.copy_menu
                    || item.getItemId() == com.server.auditor.ssh.client.R.id.select_all || !selectionInfo.isEmpty()));
            // The button calls the listener set at click time, so a listener set after refresh
            // still gets the click.
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMenuItemClick(item);
                }
            });
            bar.addView(button);
        }
    }

    void show() {
        // A view with no window token is not attached, and showing a popup over it would fail, so
        // nothing is shown.
        if (popup == null || terminalView == null || terminalView.getWindowToken() == null) {
            return;
        }
        refresh();
        // Measures with no limits to learn the bar's height before placing it above the anchor.
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        terminalView.getLocationInWindow(location);
        int x = location[0] + anchorRect.left;
        // Example: view at window y 100, anchor top 20, bar height 150 gives y = -30. That is
        // above a frame top of 0, so the bar drops below the anchor to 100 + anchor bottom.
        int y = location[1] + anchorRect.top - bar.getMeasuredHeight();
        Rect frame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        if (y < frame.top) {
            y = location[1] + anchorRect.bottom;
        }
        if (popup.isShowing()) {
            // Moves a popup that is already open. The width and height of -1 keep its current
            // size.
            popup.update(x, y, -1, -1);
        } else {
            popup.showAtLocation(terminalView, Gravity.NO_GRAVITY, x, y);
        }
    }

    boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    void dismiss() {
        if (isShowing()) {
            popup.dismiss();
        }
    }

    /** Lets go of the window; the view is not used afterwards. */
    void release() {
        bar.removeAllViews();
        popup = null;
        terminalView = null;
    }
}
