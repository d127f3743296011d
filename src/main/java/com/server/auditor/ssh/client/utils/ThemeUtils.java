/*
 * Maps the stored theme id to styles, names and colors for text, menu icons and menu titles. Ids
 * 0, 1 and 2 map to White, Dark and Black, as setThemeById and getThemeName show. Most helpers
 * read the current id from TermiusStorage on each call, while resolveThemeAttribute reads a value
 * from a given context's theme.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

public class ThemeUtils {

    /**
     * Sets one of three text colors for ids 0 to 2; any other id leaves the TextView's color
     * unchanged.
     */
    public static void setTextColorForTheme(Context context, TextView tv) {
        int themeId = TermiusStorage.getInstance().getThemeId();
        switch (themeId){
            case 0:{
                tv.setTextColor(ContextCompat.getColor(context, R.color.primary_light_b58));
                break;
            }
            case 1:{
                tv.setTextColor(ContextCompat.getColor(context, R.color.primary_light_b66));
                break;
            }
            case 2:{
                tv.setTextColor(ContextCompat.getColor(context, R.color.white_alpha_54));
                break;
            }
        }
    }

    /**
     * Any id other than 0 or 1 falls back to TermiusBlack, whereas getThemeName returns Unknown
     * for ids outside 0 to 2.
     */
    public static void setThemeById(Context context, int themeId) {
        switch (themeId) {
            case 0: {
                context.setTheme(R.style.TermiusWhite);
                break;
            }
            case 1: {
                context.setTheme(R.style.TermiusDark);
                break;
            }
            default: {
                context.setTheme(R.style.TermiusBlack);
                break;
            }
        }
    }

    public static String getThemeName(int themeId) {
        switch (themeId) {
            case 0: {
                return "White";
            }
            case 1: {
                return "Dark";
            }
            case 2: {
                return "Black";
            }
        }
        return "Unknown";
    }

    /**
     * Tints the item's icon white for themes 1 and 2 and black for theme 0. Items without an icon,
     * and theme ids outside 0 to 2, are left alone.
     */
    public static void setIconColorForTheme(MenuItem menuItem, boolean isDrawerLayoutVisible) {
        if (menuItem.getIcon() != null) {
            switch (TermiusStorage.getInstance().getThemeId()) {
                case 1:
                case 2:
                    menuItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    break;
                case 0:
                    if (isDrawerLayoutVisible) {
                        menuItem.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        menuItem.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                    }
                    break;
            }
        }
    }

    /**
     * Grays the icon and the whole title of a disabled item; an enabled item is colored black on
     * theme 0 and white otherwise. The item must have an icon, since getIcon() is used without a
     * null check. The title is rewrapped in a SpannableString so the color span covers it from 0
     * to its length.
     */
    public static void setMenuItemDisabledAware(@NonNull MenuItem menuItem) {
        if (!menuItem.isEnabled()) {
            menuItem.getIcon().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            SpannableString menuTitle = new SpannableString(menuItem.getTitle());
            menuTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 0, menuTitle.length(), 0);
            menuItem.setTitle(menuTitle);
        } else {
            int color = TermiusStorage.getInstance().getThemeId() == 0 ? Color.BLACK : Color.WHITE;
            menuItem.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            SpannableString menuTitle = new SpannableString(menuItem.getTitle());
            menuTitle.setSpan(new ForegroundColorSpan(color), 0, menuTitle.length(), 0);
            menuItem.setTitle(menuTitle);
        }
    }

    /**
     * Applies setIconColorForTheme to each top-level item except R.id.unsynced_data; submenu items
     * are not visited.
     */
    public static void setMenuIconsColorForTheme(@NonNull Menu menu, boolean isDrawerLayoutVisible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() != R.id.unsynced_data) {
                setIconColorForTheme(item, isDrawerLayoutVisible);
            }
        }
    }

    /**
     * Resolves attr against the context's theme, following references, and returns
     * TypedValue.data, which for a color attribute is the ARGB value. A null context gives 0.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        if (context != null) {
            TypedValue tv = new TypedValue();
            context.getTheme().resolveAttribute(attr, tv, true);
            return tv.data;
        }

        return 0;
    }
}
