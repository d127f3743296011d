/*
 * Floats a table of completion candidates next to the terminal cursor and keeps it aligned while
 * the terminal lays out again. show records the horizontal offset, the list height and the
 * terminal view, then updatePosition either shows the window or moves it. While the window is
 * showing, a global layout listener calls updatePosition again; dismiss removes that listener
 * before hiding. The style comes from the saved terminal style preference, defaulting to Material
 * Light, and reaches CompletionTable before the table is attached.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;

import com.valmenex.terminal.utils.ScreenUtils;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;

import app.terminal.emulator.TerminalEmulator;
import app.settings.TerminalSettings;

public class CompletionPopup {
    private Activity activity;
    private PopupWindow popupWindow;
    private CompletionTable completionTable;
    private String terminalStyle;
    private float density;
    /**
     * Last top coordinate used; updatePosition compares against it to choose between a fresh show
     * and an in-place update.
     */
    private int lastY;

    /**
     * Horizontal cursor offset and total list height in pixels, both set by show before each
     * positioning.
     */
    private int xOffset;
    private int itemHeight;

    private TerminalView terminalView;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (popupWindow != null && popupWindow.isShowing()) {
                updatePosition();
            }
        }
    };

    public CompletionPopup(Activity activity, CompletionTable completionTable) {
        this.activity = activity;
        this.completionTable = completionTable;
        SharedPreferences preferences = TermiusStorage.getInstance().getPreferences();
        terminalStyle = preferences.getString("terminal_style_setting", "Material Light");
        // The style must reach the table before attach below, because attach picks its colors from
        // it.
        this.completionTable.setStyle(terminalStyle);
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.completion_popup_layout, null);

        LinearLayout windowRoot = (LinearLayout) rootView.findViewById(R.id.completion_window_root);
        LinearLayout contentRoot = new LinearLayout(this.activity);
        contentRoot.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (terminalStyle.equals("Material Light")) {
            windowRoot.setBackgroundResource(R.color.additional_keyboard_btn_pressed_color_light);
        } else {
            windowRoot.setBackgroundResource(R.color.additional_keyboard_background_color_dark);
        }

        // Created with width 1, then switched to WRAP_CONTENT. The transparent window background
        // leaves the visible colors to windowRoot.
        popupWindow = new PopupWindow(contentRoot, 1,
                WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        readDensity(activity);

        contentRoot.addView(rootView);
        completionTable.attach((TableLayout) windowRoot.findViewById(R.id.completion_table));
    }

    /**
     * Registers the single layout listener, replacing any earlier registration. updatePosition
     * calls this on every fresh show.
     */
    private void addLayoutListener() {

         ViewTreeObserver observer = terminalView.getViewTreeObserver();
         observer.removeGlobalOnLayoutListener(layoutListener);
         observer.addOnGlobalLayoutListener(layoutListener);
    }

    private void updatePosition() {
        Rect rect = new Rect();
        terminalView.getGlobalVisibleRect(rect);

        // The popup goes one font size below the cursor; cursorY adds the emulator's
        // getCursorPixelX value to the terminal's top inner edge.
        int y = rect.top + terminalView.getPaddingTop();
        int spaceUntilText = terminalView.getTerminalSession().getEmulator().getFontSize();
        int cursorY = y + terminalView.getTerminalSession().getEmulator().getCursorPixelX();
        int pointerPosY = cursorY + spaceUntilText;

        // Show the list above the cursor when it does not fit below
        if (pointerPosY + itemHeight > rect.bottom - 38 * density) {
            pointerPosY = cursorY - itemHeight;
        }

        int padding = (int) activity.getResources().getDimension(R.dimen.popup_table_layout_margin);

        // A hidden window, or one whose target y has not changed, goes through showAtLocation,
        // which also refocuses the table and re-registers the layout listener. A showing window
        // with a new y is updated in place instead.
        if (!popupWindow.isShowing() || lastY == pointerPosY) {
            popupWindow.showAtLocation(terminalView, Gravity.NO_GRAVITY, xOffset - padding, pointerPosY);
            completionTable.requestTableFocus();
            addLayoutListener();
        } else {
            popupWindow.update(xOffset - padding, pointerPosY, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        lastY = pointerPosY;
    }

    /**
     * Density scales the 38dp bottom margin in updatePosition and the per-row extra in itemHeight.
     */
    private void readDensity(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        display.getMetrics(displayMetrics);

        density = displayMetrics.density;
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Must run before anything repositions the popup, because it sets terminalView, which
     * updatePosition and addLayoutListener dereference. itemHeight is rows times the item-height
     * dimension plus one density unit per row; for example, 3 rows of 40px at density 2 give
     * 126px.
     */
    public void show(int rowsCount, TerminalView terminalView) {
        TerminalEmulator emulator = terminalView.getTerminalSession().getEmulator();
        TerminalSettings settings = emulator.getRenderSettings();

        int x = ScreenUtils.multiply(emulator.getCursorPixelPosition().x,
                settings.getCharWidth()) + terminalView.getPaddingLeft();


        xOffset = x;
        itemHeight = (int) (rowsCount * (int) activity.getResources().getDimension(R.dimen.completion_list_item_height) +
                rowsCount * density);
        this.terminalView = terminalView;
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

        updatePosition();
    }

    /**
     * Works even before show: a null terminalView skips listener removal, and a hidden window is
     * left alone.
     */
    public void dismiss() {
        if (terminalView != null) {
            terminalView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
