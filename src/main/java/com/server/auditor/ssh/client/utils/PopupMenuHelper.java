/*
 * Shows popup menus styled with the app's saved theme. Each call wraps the stored context in a
 * ContextThemeWrapper for the current theme id, inflates the given menu resource into a PopupMenu
 * anchored to a view, attaches the listener and shows the menu.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import com.server.auditor.ssh.client.app.TermiusStorage;

public class PopupMenuHelper {
    private Context context;

    public PopupMenuHelper(Context context) {
        this.context = context;
    }

    public void showPopupMenu(int menuResourceId, View anchorView, PopupMenu.OnMenuItemClickListener listener) {
        // The theme id is read on every call, so a theme change applies to the next menu shown.
        final int themeId = TermiusStorage.getInstance().getThemeId();
        final ContextThemeWrapper contextThemeWrapper  = new ContextThemeWrapper(context, themeId);
        PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, anchorView, Gravity.TOP);
        popupMenu.getMenuInflater().inflate(menuResourceId, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }
}
