package com.server.auditor.ssh.client.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.icons.os.OsModelType;

/**
 * The icon of a host's operating system, in its active (a session is open) and inactive forms.
 */
public final class OsIcons {

    private static final OsIcons PLACEHOLDER = new OsIcons();

    /**
     * Every system shares one placeholder pair until art for each system is drawn.
     */
    public static OsIcons forOsType(OsModelType osModelType) {
        return PLACEHOLDER;
    }

    public Drawable getActiveDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_checker_circle);
    }

    public Drawable getInactiveDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_checker_circle_gray);
    }
}
