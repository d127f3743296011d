/*
 * Couples a popup MenuView to a terminal's SelectionManager. Copy or paste mode anchors the popup
 * at the selection's rectangle. Item clicks read the selected text and route it to MenuCallback.
 * setSelectionManager, setCallback and setMenu must run before modes or clicks are used. After
 * dispose, menuView is null, so no method that touches it may be called.
 */
package com.server.auditor.ssh.client.ssh.terminal.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;

import terminal.core.lib.selection.SelectionManager;

import analytics.tracking.core.manager.TrackingManager;

public class SelectionMenuController implements MenuItem.OnMenuItemClickListener {
    private MenuCallback callback;
    private MenuView menuView;
    private SelectionManager selectionManager;
    private Menu menu;

    /**
     * Decides which menu group is visible and which selection rectangle refreshMenuView requests.
     */
    private MenuType menuType = MenuType.Copy;

    private void refreshMenuView() {
        // Passes true to getSelectionRect only in copy mode.
        Rect rect = selectionManager.getSelectionRect(menuType == MenuType.Copy);
        menuView.setSelectionInfo(selectionManager.getSelectionInfo());
        menuView.setAnchorRect(rect);
        menuView.show();
    }

    /**
     * Must precede setMenuType, which changes group visibility on this menu.
     */
    public void setMenu(Menu menu) {
        this.menu = menu;
        menuView.setMenu(menu);
    }

    public enum MenuType {
        Copy, Paste
    }

    private TerminalView.Mode mode = TerminalView.Mode.DEFAULT_MODE;

    public SelectionMenuController(Context context, Window window) {
        MenuView view = new MenuView(context, window);
        view.setMenuItemClickListener(this);
        menuView = view;
    }

    public void dispose() {
        menuView.dismiss();
        menuView.release();
        menuView = null;
    }

    public void resetMode() {
        menuView.dismiss();
        this.mode = TerminalView.Mode.DEFAULT_MODE;
    }

    public TerminalView.Mode getMode() {
        return mode;
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    public void update() {
        menuView.refresh();
    }

    public boolean isMenuShowing() {
        return menuView.isShowing();
    }

    /**
     * The popup is placed and shown before the mode switches to copy.
     */
    public void startCopyMode() {
        refreshMenuView();
        this.mode = TerminalView.Mode.COPY_MODE;
    }

    public void startPasteMode() {
        refreshMenuView();
        this.mode = TerminalView.Mode.PASTE_MODE;
    }

    @Override public boolean onMenuItemClick(MenuItem item) {
        TrackingManager.track(callback);
        StringBuilder text = new StringBuilder();
        int id = 0;
        // Copy and both searches first collect the selected text into the builder. Paste needs no
        // selection, and select all only changes the selection.
        switch (item.getItemId()) {
            case R.id.copy:
                id = selectionManager.appendSelection(text);
                callback.onCopy(id, text);
                break;
            case R.id.serverfault:
                id = selectionManager.appendSelection(text);
                callback.onServerFaultSearch(id, text.toString());
                break;
            case R.id.google:
                id = selectionManager.appendSelection(text);
                callback.onGoogleSearch(id, text.toString());
                break;
            case R.id.paste:
                callback.onPaste();
                break;
            case R.id.select_all:
                selectionManager.selectAll();
                break;
        }
        // Returning false leaves the click not consumed as far as the platform is concerned.
        return false;
    }

    public void setView(TerminalView view) {
        menuView.setTerminalView(view);
    }

    public void setSelectionManager(SelectionManager selectionManager) {
        this.selectionManager = selectionManager;
    }

    public void setCallback(MenuCallback callback) {
        this.callback = callback;
    }

    public void setMenuType(MenuType menuType) {
        this.menuType = menuType;
        // Exactly one of the copy and paste groups is shown, matching the new type.
        menu.setGroupVisible(R.id.copy_menu, menuType == MenuType.Copy);
        menu.setGroupVisible(R.id.paste_menu, menuType == MenuType.Paste);
    }

    public void clearSelection() {
        // The null check lets this run before any selection manager has been set.
        if (selectionManager != null) {
            selectionManager.clearSelection();
        }
    }
}
