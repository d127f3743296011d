package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

import java.util.List;

/**
 * A popup holding a grid of keys, drawn in the terminal style that the settings hold. Subclasses
 * fill the grid once initPopup has made it.
 */
public abstract class BaseKeyboardPopup {

    protected Context context;
    protected float density;
    protected String terminalStyle;
    protected List<String> keys;
    protected PopupWindow popupWindow;
    protected GridView gridView;
    protected Point position = new Point();

    protected BaseKeyboardPopup(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        // Read once when the popup is made. A later change to the setting does not reach this
        // popup.
        this.terminalStyle = TermiusStorage.getInstance().getPreferences()
                .getString("terminal_style_setting", "Material Light");
    }

    /**
     * Inflates the layout, whose grid has the id gridView, into a focusable popup of the given
     * size in pixels; a tap outside closes it.
     */
    protected void initPopup(int width, int height, int layoutRes) {
        // There is no parent, so the size comes from the width and height handed to the
        // PopupWindow.
        View root = LayoutInflater.from(context).inflate(layoutRes, null);
        gridView = root.findViewById(R.id.gridView);
        // Only Material Light gets the light background here. Every other style gets the dark one.
        gridView.setBackgroundResource("Material Light".equals(terminalStyle)
                ? R.color.additional_keyboard_background_color_light
                : R.color.additional_keyboard_background_color_dark);
        // Focusable, so the popup takes key input and a back press dismisses it.
        popupWindow = new PopupWindow(root, width, height, true);
        // With a background set and outside touches on, a tap outside dismisses the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * Uses gridView, so it must run after initPopup.
     */
    protected abstract void populateGrid();

    public boolean isShowing() {
        // False before initPopup has made the window.
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
