package com.server.auditor.ssh.client.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

/**
 * The icon of a host's system: a plain disc in the colour given for it.
 */
public class OsIcon {
    private final int colorRes;

    public OsIcon(int colorRes) {
        this.colorRes = colorRes;
    }

    public Drawable getDrawable(Context context) {
        // A row may give its own picture (a drawable) in place of a colour.
        if ("drawable".equals(context.getResources().getResourceTypeName(colorRes))) {
            return ContextCompat.getDrawable(context, colorRes);
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(ContextCompat.getColor(context, colorRes));
        // 40 dp in pixels; at density 2.0 the disc is 80 px across.
        int size = Math.round(40 * context.getResources().getDisplayMetrics().density);
        drawable.setSize(size, size);
        return drawable;
    }
}
