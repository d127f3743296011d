/*
 * Draws a thin scrollbar for a terminal session whose track and thumb fade out over successive
 * frames. Each onDraw maps the emulator's row count and top and bottom indices onto the view's
 * measured height and lowers both alphas through updateFade. It schedules another draw 100 ms
 * later until both alphas reach 0. resetAlpha restores the starting alphas and restarts the fade.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import app.terminal.emulator.TerminalEmulator;
import app.terminal.session.TerminalSession;

public class TerminalScrollerView extends View {

    private TerminalSession terminalSession = null;
    private int color = Color.GRAY;
    /**
     * Starting alphas out of 255; resetAlpha restores these same values.
     */
    private int trackAlpha = 51;
    private int thumbAlpha = 153;
    /**
     * The thumb fades thumbFadeSpeed times faster than the track: 3 per frame against 1.
     */
    private int thumbFadeSpeed = 3;
    private int fadeStep = 1;
    private float inset = 10;
    private Paint thumbPaint = new Paint();
    private Paint trackPaint = new Paint();

    public TerminalScrollerView(Context context) {
        super(context);

        initDisplayMetrics();
    }

    public TerminalScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initDisplayMetrics();
    }

    public TerminalScrollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initDisplayMetrics();
    }

    private void drawThumb(Canvas canvas, float width, float top, float height) {
        // Draw the thumb on the scrollbar.
        final int argb = Color.argb(thumbAlpha, Color.red(color), Color.green(color), Color.blue(color));
        thumbPaint.setColor(argb);
        // The thumb is shortened by twice the inset, like the track.
        canvas.drawRect(0, top, width, top + height - inset * 2, thumbPaint);
    }

    /**
     * Lowers each alpha by one step and reports true once both are 0. With the starting values
     * both reach 0 together after 51 calls: 153 falls by 3, and 51 by 1. Every onDraw advances the
     * fade, whatever triggered the draw.
     */
    private boolean updateFade() {
        if (trackAlpha > 0) {
            trackAlpha -= fadeStep;
        } else {
            trackAlpha = 0;
        }

        if (thumbAlpha > 0) {
            thumbAlpha -= fadeStep * thumbFadeSpeed;
        } else {
            thumbAlpha = 0;
        }
        return thumbAlpha == 0 && trackAlpha == 0;
    }

    private void initDisplayMetrics() {
        Resources resources  = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dpi = metrics.density;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until a session with an emulator is set.
        if (terminalSession != null && terminalSession.getEmulator() != null) {
            final TerminalEmulator emulator = terminalSession.getEmulator();

            final float rowCount = emulator.getRowCount();
            final float totalRows = rowCount + emulator.getBottomIndex();
            final float thumbTop = emulator.getTopIndex();
            final float thumbHeight = rowCount;
            final float width = 5.0f;
            final float height = this.getMeasuredHeight();
            final float trackHeight = height;

            // Example: 24 visible rows with bottom index 76 give 100 total rows; with top index 50
            // and a 1000 px view the thumb starts at 500 px and is 240 px tall.
            final float top = thumbTop * trackHeight / totalRows;
            final float thumbResultHeight = height * thumbHeight / totalRows;
            // Once both alphas are 0 the bar is drawn a last time, fully transparent, and no
            // further draw is scheduled.
            if (updateFade()) {
                //draw track
                drawTrack(canvas, width, height);
                //draw thumb
                drawThumb(canvas, width, top, thumbResultHeight);
            } else {
                drawTrack(canvas, width, height);
                drawThumb(canvas, width, top, thumbResultHeight);
                // Keeps the fade running while any alpha remains above 0.
                postInvalidateDelayed(100);
            }
        }
    }

    public void setTerminalSession(TerminalSession terminalSession) {
        this.terminalSession = terminalSession;
    }

    private void drawTrack(Canvas canvas, float width, float height) {
        final int argb = Color.argb(trackAlpha, Color.red(color), Color.green(color), Color.blue(color));
        trackPaint.setColor(argb);
        // Moves the canvas origin to the bar's position at the right edge. drawThumb draws
        // relative to this origin, so it must run after drawTrack.
        canvas.translate(getWidth() - width - inset, inset);
        canvas.drawRect(0, 0, width, height - inset * 2, trackPaint);
    }

    /**
     * Can be called from any thread, since postInvalidate is used to request the redraw.
     */
    public void resetAlpha() {
        trackAlpha = 51;
        thumbAlpha = 153;
        postInvalidate();
    }
}
