/*
 * Draws a drag shadow that copies the dragged view. When more than one item is dragged, it
 * overlays a red circle holding the item count in white near the view's top-right corner. The
 * constructor reads every offset, radius and text size from dimension resources once, and both
 * overrides use them. onProvideShadowMetrics sizes the shadow to the view and moves the touch
 * point down. onDrawShadow paints the view first and then the badge.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.y0;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.server.auditor.ssh.client.R;

public final class CounterDragShadowBuilder extends View.DragShadowBuilder {
    private final Point touchPoint;
    private final Paint fillPaint;
    private final Paint textPaint;
    private final float touchShiftY;
    private final float counterShiftX;
    private final float counterShiftY;
    private final float counterRadius;
    /**
     * Stays 0 unless the constructor receives a count above 1, so a count of 0 or 1 never produces
     * a badge.
     */
    private int counterValue;

    public CounterDragShadowBuilder(View view, int counter, Point touchPoint) {
        super(view);
        this.touchPoint = touchPoint;
        fillPaint = new Paint();
        textPaint = new Paint();
        touchShiftY = getView().getContext().getResources().getDimension(R.dimen.touch_point_shift_y);
        counterShiftX = getView().getContext().getResources().getDimension(R.dimen.counter_circle_shift_x);
        counterShiftY = getView().getContext().getResources().getDimension(R.dimen.counter_circle_shift_y);
        counterRadius = getView().getContext().getResources().getDimension(R.dimen.counter_circle_radius);
        if (counter > 1) {
            counterValue = counter;
        }
        fillPaint.setColor(Color.RED);
        fillPaint.setAntiAlias(true);
        textPaint.setTextSize(getView().getContext().getResources().getDimension(R.dimen.counter_text_size));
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
            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            int textWidth = textBounds.width();
            int textHeight = textBounds.height();
            // Example: with a view width of 300, a counterShiftX of 20 and the text "12" measuring
            // 15 wide, the circle centre is at x 280 and the text starts at 280 - 7 = 273, because
            // textWidth / 2 is integer division.
            float circleX = getView().getWidth() - counterShiftX;
            canvas.drawCircle(circleX, counterShiftY, counterRadius, fillPaint);
            float textX = getView().getWidth() - counterShiftX - textWidth / 2;
            // Adding half the text-bounds height to the circle's y puts the baseline below the
            // centre, so the digits sit roughly centred vertically in the circle.
            canvas.drawText(text, textX, counterShiftY + (float) textHeight / 2, textPaint);
        }
    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        super.onProvideShadowMetrics(size, touch);
        // These calls replace what super set, so the shadow always matches the full view size. The
        // touch point is the given point moved down by touchShiftY and truncated to an int.
        size.set(getView().getWidth(), getView().getHeight());
        touch.set(touchPoint.x, (int) (touchPoint.y + touchShiftY));
    }
}
