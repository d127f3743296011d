package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import app.terminal.emulator.TerminalEmulator;
import app.terminal.session.TerminalSession;

/**
 * Live picture of a terminal session for the connections list: the session's screen drawn scaled
 * down to the width of the view, redrawn once a second while it is shown.
 */
public class TerminalPreviewView extends AbsTerminalView {
    private static final long REFRESH_MILLIS = 1000;

    private float scale = 1f;

    public TerminalPreviewView(Context context) {
        super(context);
    }

    public TerminalPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TerminalPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The scale that fits the session's whole row width into this view. */
    @Override
    protected void updateDisplayMetrics() {
        TerminalSession session = getCurrentTerminalSession();
        if (session == null) {
            return;
        }
        TerminalEmulator emulator = session.getEmulator();
        int rowWidth = emulator.getColumns() * emulator.getRenderSettings().getCharWidth();
        // Never above 1, so the preview only shrinks: 80 columns of 10 px in a 400 px view give
        // 0.5. A zero row width keeps 1.
        scale = rowWidth > 0 ? Math.min(1f, (float) getTerminalWidth() / rowWidth) : 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TerminalSession session = getCurrentTerminalSession();
        if (session == null) {
            return;
        }
        // Recomputed every frame, so changes to columns or character width take effect.
        updateDisplayMetrics();
        // Save and restore keep this clip, offset and scale out of any later drawing.
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.scale(scale, scale);
        session.getEmulator().draw(canvas, 0, 0);
        canvas.restore();
        // Each draw schedules the next, giving a once-a-second loop that stops while the view is
        // hidden.
        if (isShown()) {
            postInvalidateDelayed(REFRESH_MILLIS);
        }
    }
}
