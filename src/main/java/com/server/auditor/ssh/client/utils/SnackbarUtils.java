/*
 * Builds Snackbars whose message text takes the color of the theme attribute mainActiveColor
 * resolved from the given context. The two overloads differ only in taking a CharSequence or a
 * string resource. The Snackbar is returned without being shown, so the caller adds any action and
 * calls show().
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.server.auditor.ssh.client.R;

public class SnackbarUtils {

    public static Snackbar makeThemedSnackbar(Context context, View view,
                                       CharSequence text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        View snackbarView = snackbar.getView();
        // The message TextView is looked up by R.id.snackbar_text inside the Snackbar's own view.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ThemeUtils.resolveThemeAttribute(context, R.attr.mainActiveColor));
        return snackbar;
    }

    public static Snackbar makeThemedSnackbar(Context context, View view,
                                              int resId, int duration) {
        Snackbar snackbar = Snackbar.make(view, resId, duration);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ThemeUtils.resolveThemeAttribute(context, R.attr.mainActiveColor));
        return snackbar;
    }
}
