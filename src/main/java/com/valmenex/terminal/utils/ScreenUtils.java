/*
 * Screen geometry helpers. Two methods read the display size and the visible frame from an
 * Activity; if the Context is not an Activity they report the exception and return null. The rest
 * convert a pixel coordinate to a clamped grid cell index and back to pixels.
 */
package com.valmenex.terminal.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.valmenex.terminal.utils.logging.ExceptionReporter;

public class ScreenUtils {

    public static Rect getScreenSize(Context context) {
        Rect screenSize = new Rect();
        try {
            Activity activity = (Activity) context;
            screenSize.right = activity.getWindowManager().getDefaultDisplay().getWidth();
            screenSize.bottom = activity.getWindowManager().getDefaultDisplay().getHeight();
        } catch (Exception e) {
            ExceptionReporter.getDefaultInstance().getReporter().reportException(e);
            return null;
        }
        return screenSize;
    }

    public static Rect getVisibleFrame(Context context) {
        Rect visibleFrame = new Rect();
        try {
            Activity activity = (Activity) context;
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        } catch (Exception e) {
            ExceptionReporter.getDefaultInstance().getReporter().reportException(e);
            return null;
        }
        return visibleFrame;
    }

    // Divides in integers before rounding
    public static int clampCellIndexInt(int coord, int dimension, int cellSize) {
        float floating = coord / cellSize;
        int index = Math.round(floating - 0f);
        if (index < 0) {
            index = 0;
        }
        if (index > dimension) {
            index = dimension;
        }
        return index;
    }

    /**
     * Divides as float and rounds to nearest, unlike clampCellIndexInt: coord 25 with cellSize 10
     * gives 3 here but 2 there. The result is clamped to 0..dimension inclusive.
     */
    public static int clampCellIndex(int coord, int dimension, int cellSize) {
        float floating = coord;
        floating /= cellSize;
        int index = Math.round(floating - 0f);
        if (index < 0) {
            index = 0;
        }
        if (index > dimension) {
            index = dimension;
        }
        return index;
    }

    public static int toCellPosition(int coord, int limit, int dimension, int cellSize) {
        int t = coord < 0 ? 0 : coord;
        // The coordinate is first clamped to 0..limit-1. Example: coord 57, cellSize 10, dimension
        // 20 gives index 6 (5.7 rounded), so the result is 60.
        return multiply(clampCellIndex(t >= limit ? limit - 1 : t, dimension, cellSize), cellSize);
    }

    public static int toPixelPosition(int coord, int limit, int dimension, int cellSize, int borderOffset) {
        int t = coord < 0 ? 0 : coord;
        // scaleOffset subtracts borderOffset and this line adds it back. Example: coord 57,
        // cellSize 10, offset 4 gives index 5, then 50-4=46, then 46+4=50.
        return scaleOffset(clampCellIndexInt(t >= limit ? limit - 1 : t, dimension, cellSize), (float) cellSize, (float) borderOffset) + borderOffset;
    }

    public static int scaleOffset(int x, float scale, float offset) {
        // The cast truncates toward zero; it does not round.
        int roundedProduct = (int) ((float) x * scale - offset);
        return roundedProduct;
    }

    public static int multiply(int value, int factor) {
        return value * factor;
    }
}
