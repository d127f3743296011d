package com.server.auditor.ssh.client.icons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.icons.os.OsModelType;

import app.terminal.model.OsType;

/**
 * Icons of hosts and sessions by their operating system: a plain disc in a colour of its own per
 * system (grey for none), ringed in green while connected.
 */
public final class OsIconFactory {

    /** The icon of a host whose system is not known. */
    public static final IconProvider IconResolver = new IconProvider(OsModelType.none);

    /** List icons: one for a known system, one for an unknown one, one for the device's own shell. */
    public static final OsIcon DEFAULT_ICON = new OsIcon(R.color.os_icon_default);
    public static final OsIcon LOCAL = new OsIcon(R.color.os_icon_local);
    private static final OsIcon KNOWN_OS = new OsIcon(R.color.os_icon_known);

    private OsIconFactory() {
    }

    public static OsIcon forOsModelType(OsModelType type) {
        // All known systems share one icon; null and none both give the default one.
        return type == null || type == OsModelType.none ? DEFAULT_ICON : KNOWN_OS;
    }

    public static IconProvider getIconProvider(OsModelType osModelType) {
        // Null is treated as none, giving the grey disc.
        return new IconProvider(osModelType == null ? OsModelType.none : osModelType);
    }

    /** The system a session detected, as hosts store it; none when nothing was detected. */
    public static OsModelType toOsModelType(OsType osType) {
        return osType == null ? OsModelType.none : osType.toOsModelType();
    }

    public static class IconProvider {
        /**
         * In raw pixels, not scaled by screen density.
         */
        private static final int SIZE = 48;
        private final OsModelType osModelType;

        IconProvider(OsModelType osModelType) {
            this.osModelType = osModelType;
        }

        public Drawable getDrawable(Context context) {
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            disc.setSize(SIZE, SIZE);
            // The hue comes from the enum position: with 18 values, ubuntu (3) gets 360 × 3 / 18 =
            // 60°. Reordering or adding values changes every colour.
            disc.setColor(osModelType == OsModelType.none ? Color.GRAY : Color.HSVToColor(new float[]{
                    360f * osModelType.ordinal() / OsModelType.values().length, 0.6f, 0.7f}));
            return disc;
        }

        public Drawable getConnectedDrawable(Context context) {
            // getDrawable always builds a new GradientDrawable, so the cast holds and the stroke
            // never touches a plain icon.
            GradientDrawable disc = (GradientDrawable) getDrawable(context);
            // Ring width 48 / 8 = 6 px.
            disc.setStroke(SIZE / 8, Color.GREEN);
            return disc;
        }
    }
}
