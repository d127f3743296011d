/*
 * Sizes a full-width popup grid of keys to the screen strip below the visible window frame and
 * pins it to the bottom of the anchor's window. updateSize recomputes the height at construction
 * and after each showAtBottom. Once addLayoutListener has been called, it also recomputes on every
 * global layout pass of the anchor.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.valmenex.terminal.utils.ScreenUtils;
import com.server.auditor.ssh.client.R;

public class KeyboardCoverPopup extends PopupWindow {

    private View anchorView;
    private Context context;

    public KeyboardCoverPopup(View anchorView, Context context, KeyboardCoverAdapter adapter, int keyWidth) {
        super(context);
        this.anchorView = anchorView;
        this.context = context;
        LayoutInflater inflater =
                (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        GridView gridView = (GridView) inflater.inflate(R.layout.keyboard_cover_grid, null);

        gridView.setAdapter(adapter);
        gridView.setColumnWidth(keyWidth);
        setContentView(gridView);

        // Asks for the soft input area to be shown whenever this popup window gets input focus.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        updateSize();
    }

    /**
     * Fallback height from the default display metrics, used only when ScreenUtils returns no
     * screen size.
     */
    private int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Height is normally the total height minus the frame bottom, for example 1920 - 1200 = 720px
     * below a frame ending at 1200. On API 23+ with root insets, it is instead the system-window
     * inset bottom minus the stable inset bottom, for example 800 - 120 = 680px. A null or
     * zero-height visible frame leaves the size unchanged.
     */
    private void updateSize() {
        Rect size = ScreenUtils.getScreenSize(context);
        int height = getScreenHeight();

        if(size != null) {
            height = size.height();
        }

        Rect rect = ScreenUtils.getVisibleFrame(context);
        if (rect != null && rect.height() != 0) {
            int bottom;
            if (Build.VERSION.SDK_INT >= 23) {
                WindowInsets insets = anchorView.getRootWindowInsets();
                if (insets != null) {
                    bottom = insets.getStableInsetBottom();
                    height = insets.getSystemWindowInsetBottom();
                } else {
                    // Fall back to the visible frame when the insets are unavailable
                    bottom = rect.bottom;
                }
            } else {
                bottom = rect.bottom;
            }

            setSize(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    height - bottom);

        }
    }

    /**
     * Places the popup flush with the bottom of the anchor's window, then recomputes its size from
     * the current frame and insets.
     */
    public void showAtBottom() {
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);

        updateSize();
    }

    public void addLayoutListener() {
        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateSize();
            }
        });
    }

    public void setSize(int width, int height) {
        this.setWidth(width);
        this.setHeight(height);
    }
}
