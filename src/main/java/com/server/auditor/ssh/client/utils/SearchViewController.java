/*
 * Creates a SearchView, installs it as the action view of a menu item, and exposes listener hooks
 * and theme-based coloring. The constructor sets up both the view and the item that every other
 * method acts on.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

public class SearchViewController {
    private SearchView searchView;
    private MenuItemImpl menuItem;

    public SearchViewController(Context context, MenuItemImpl item) {
        searchView = new SearchView(context);
        this.menuItem = item;
        this.menuItem.setActionView(searchView);
        searchView.setQueryHint("Search...");

        // Collapsing an item that is already expanded makes the new search view start out
        // collapsed.
        if (this.menuItem.isActionViewExpanded()) {
            this.menuItem.collapseActionView();
        }
    }

    public void applyDefaultColors() {
        applyColors(R.color.serch_view_text);
    }

    /**
     * Tints every ImageView inside the search view black for theme 0 and white for any other
     * theme. It then sets the given color resource on every TextView; since EditText extends
     * TextView, the query field is recolored by the last loop as well.
     */
    public void applyColors(@ColorRes int textColor) {
        int themeId = TermiusStorage.getInstance().getThemeId();
        int rgbValue = themeId == 0 ? Color.BLACK : Color.WHITE;
        for (EditText editText : ViewUtils.findViewsOfType(searchView, EditText.class)) {
        }
        for (ImageView imageView : ViewUtils.findViewsOfType(searchView, ImageView.class)) {
            imageView.setColorFilter(rgbValue, PorterDuff.Mode.SRC_ATOP);
        }
        for (TextView textView : ViewUtils.findViewsOfType(searchView, TextView.class)) {
            int mainActiveColor = textView.getContext().getResources().getColor(textColor);
            textView.setTextColor(mainActiveColor);
        }
    }

    public void setOnActionExpandListener(MenuItem.OnActionExpandListener listener){
        menuItem.setOnActionExpandListener(listener);
    }

    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener){
        searchView.setOnQueryTextListener(listener);
    }
}
