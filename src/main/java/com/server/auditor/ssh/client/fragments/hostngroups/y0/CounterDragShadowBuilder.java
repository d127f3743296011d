package com.server.auditor.ssh.client.fragments.hostngroups.y0;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.server.auditor.ssh.client.R;

/**
 * Drag shadow that draws the dragged view plus a red badge showing how many items are being
 * dragged.
 */
public final class CounterDragShadowBuilder extends View.DragShadowBuilder {
    private final Point touchPoint;
    private final Paint fillPaint;
    private final Paint textPaint;
    private final float touchShiftY;
    private final float counterShiftX;
    private final float counterShiftY;
    private final float counterRadius;
    private int counterValue;

    /**
     * A counter of 1 or less leaves counterValue at 0, so no badge is drawn.
     */
    public CounterDragShadowBuilder(View view, int counter, Point mTouchPoint) {
        super(view);
        touchPoint = mTouchPoint;
        fillPaint = new Paint();
        textPaint = new Paint();
        View view2 = getView();
        Context context = view2.getContext();
        Resources resources = context.getResources();
        // All offsets come from dimension resources, so they are in pixels for the current
        // density.
        touchShiftY = resources.getDimension(R.dimen.touch_point_shift_y);
        View view3 = getView();
        Context context2 = view3.getContext();
        Resources resources2 = context2.getResources();
        counterShiftX = resources2.getDimension(R.dimen.counter_circle_shift_x);
        View view4 = getView();
        Context context3 = view4.getContext();
        counterShiftY = context3.getResources().getDimension(R.dimen.counter_circle_shift_y);
        View view5 = getView();
        Context context4 = view5.getContext();
        counterRadius = context4.getResources().getDimension(R.dimen.counter_circle_radius);
        if (counter > 1) {
            counterValue = counter;
        }
        fillPaint.setColor(Color.RED);
        fillPaint.setAntiAlias(true);
        View view6 = getView();
        Context context5 = view6.getContext();
        Resources resources3 = context5.getResources();
        textPaint.setTextSize(resources3.getDimension(R.dimen.counter_text_size));
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        super.onDrawShadow(canvas);
        int value = counterValue;
        // The counter badge is only drawn when more than one item is dragged.
        if (value > 1) {
            String text = String.valueOf(value);
            Rect mTextBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), mTextBounds);
            int textWidth = mTextBounds.width();
            int textHeight = mTextBounds.height();
            View view = getView();
            // The badge centre sits counterShiftX in from the right edge, so it tracks the view
            // width.
            float shiftX = view.getWidth() - counterShiftX;
            float shiftY = counterShiftY;
            canvas.drawCircle(shiftX, shiftY, counterRadius, fillPaint);
            View view2 = getView();
            // Starting the text half its measured width left of the centre centres it
            // horizontally; adding half the height to the baseline centres it roughly vertically.
            float shiftX2 = view2.getWidth() - counterShiftX - textWidth / 2;
            canvas.drawText(text, shiftX2, counterShiftY + (float) textHeight / 2, textPaint);
        }
    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        // The shadow keeps the full view size, and the touch point is shifted down by touchShiftY
        // so the finger does not cover the shadow.
        super.onProvideShadowMetrics(size, touch);
        View view = getView();
        int width = view.getWidth();
        View view2 = getView();
        size.set(width, view2.getHeight());
        touch.set(touchPoint.x, (int) (touchPoint.y + touchShiftY));
    }
}
