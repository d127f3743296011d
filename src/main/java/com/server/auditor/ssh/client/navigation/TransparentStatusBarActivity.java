/*
 * Base activity that applies the stored theme, makes the status bar transparent with content laid
 * out beneath it, and marks its window secure while paused. Subclasses can override
 * getStatusBarColor, whose value serves both as the theme id given to ThemeUtils and as the color
 * given to the status bar setup. The Companion holds the window and system UI flag logic, and
 * setSystemUiFlags lets callers choose the status bar icon style from that value or from a toolbar
 * color's luminance.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.utils.ThemeUtils;

public abstract class TransparentStatusBarActivity extends AppCompatActivity {
    public static final TransparentStatusBarActivity.Companion Companion = new TransparentStatusBarActivity.Companion();

    /**
     * Returns the stored theme id; onCreate uses it both as the theme and as the status bar color
     * value.
     */
    protected int getStatusBarColor() {
        TermiusStorage storage = TermiusStorage.getInstance();
        return storage.getThemeId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so views built during creation use it; the status
        // bar setup follows super.onCreate.
        int color = this.getStatusBarColor();
        ThemeUtils.setThemeById(this, color);
        super.onCreate(savedInstanceState);
        color = this.getStatusBarColor();
        TransparentStatusBarActivity.Companion.applyStatusBar(Companion, this, color);
    }

    /**
     * While FLAG_SECURE is set, the system keeps the window's content out of screenshots and
     * non-secure displays.
     */
    @Override
    protected void onPause() {
        // FLAG_SECURE is present only while the activity is paused; onResume clears it.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Static entry point that forwards to the private applyTransparentStatusBar of the given
         * instance.
         */
        public static final void applyStatusBar(Companion companion, AppCompatActivity activity, int color) {
            companion.applyTransparentStatusBar(activity, color);
        }

        private final int getVisibilityFlags(int color) {
            // Below API 23 this always returns 0. At API 23 and above it returns
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only for color 0.
            return Build.VERSION.SDK_INT >= 23 && color == 0 ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
        }

        /**
         * From API 23, a color isLightColor rejects gets the light-status-bar flag: white has
         * luminance 1, so 1 - 1 = 0 is below 0.5 and the flag is returned, while black gives 0.
         */
        private final int getLightVisibilityFlags(int color) {
            return Build.VERSION.SDK_INT >= 23 && !this.isLightColor(color) ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
        }

        /**
         * isLight true takes flags from color as a theme value, false from the luminance of
         * activityToolbarColor; the two layout flags are always kept so content still draws under
         * the status bar.
         */
        public final void setSystemUiFlags(AppCompatActivity activity, int color, boolean isLight, int activityToolbarColor) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            int flags = isLight ? this.getVisibilityFlags(color) : this.getLightVisibilityFlags(activityToolbarColor);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | flags);
        }

        // A color counts as light when its inverted luminance is at least one half
        private final boolean isLightColor(int color) {
            return 1.0F - ColorUtils.calculateLuminance(color) >= 0.5;
        }

        private final void applyTransparentStatusBar(AppCompatActivity activity, int color) {
            // From API 23 the window draws its own system bar backgrounds, with a status bar color
            // of 0 (zero alpha) and the icon style from getVisibilityFlags; earlier versions get
            // the translucent status flag instead.
            if (Build.VERSION.SDK_INT >= 23) {
                Window window = activity.getWindow();
                this.setWindowFlag(window, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, true);
                window = activity.getWindow();
                this.setWindowFlag(window, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
                window = activity.getWindow();
                window.setStatusBarColor(0);
                window = activity.getWindow();
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | this.getVisibilityFlags(color));
            } else {
                Window window = activity.getWindow();
                this.setWindowFlag(window, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, false);
                window = activity.getWindow();
                this.setWindowFlag(window, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            }

        }

        /**
         * Read-modify-write of the window attributes: only the given bits change, and
         * setAttributes applies the result.
         */
        private final void setWindowFlag(Window window, int bits, boolean on) {
            WindowManager.LayoutParams winParams = window.getAttributes();
            if (on) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }

            window.setAttributes(winParams);
        }
    }
}
