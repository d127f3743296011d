/*
 * Base Android view that turns its measured pixel size and the character metrics in its
 * TerminalSettings into a row and column grid. It stores only a session id and looks the session
 * up from the SessionManager singleton on each use, so a session removed there reads as absent.
 * setTerminalSettings pushes the settings to the session's emulator and then recomputes the size.
 * That step calls the subclass's updateDisplayMetrics before resizing the session. onInit is a
 * hook run by every constructor.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valmenex.termius.libtermius.wrappers.SessionManager;

import app.terminal.emulator.TerminalEmulator;
import app.terminal.session.TerminalSession;
import app.settings.TerminalSettings;

public abstract class AbsTerminalView extends View {

    private Integer sessionId = null;

    private TerminalSettings settings;

    public AbsTerminalView(Context context) {
        super(context);

        onInit();
    }

    public AbsTerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInit();
    }

    public AbsTerminalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInit();
    }

    protected void onInit() {

    }

    protected abstract void updateDisplayMetrics();

    /**
     * Returns true only when the session reports a resize. Nothing happens while rows or columns
     * are 0, for example before the first measure, when a measured height of 0 gives 0 /
     * lineHeight = 0 rows.
     */
    protected boolean updateTerminalSize() {
        final int height = getRows();
        final int width = getColumns();
        boolean resizeHappened = false;

        if (height != 0 && width != 0) {
            updateDisplayMetrics();
            if (hasTerminalSession()) {
                TerminalSession session = getCurrentTerminalSession();
                resizeHappened = session.resize(height, width, getTerminalWidth(), getTerminalHeight());
            }
        }

        return resizeHappened;
    }

    public boolean hasTerminalSession() {
        // Holding an id is not enough; SessionManager must still return a session for it.
        return sessionId != null && SessionManager.getInstance().getTerminalSession(sessionId) != null;
    }

    public int getColumns() {
        // With no settings or a zero char width the view reports 1 column, which also avoids
        // dividing by zero; otherwise 1080 px of usable width with 27 px characters gives 40
        // columns.
        if (getTerminalSettings() == null) {
            return 1;
        }
        final int charWidth = getTerminalSettings().getCharWidth();
        if (charWidth == 0) {
            return 1;
        }

        return getTerminalWidth() / charWidth;
    }

    public TerminalSession getCurrentTerminalSession() {
        if (sessionId != null) {
            return SessionManager.getInstance().getTerminalSession(sessionId);
        }
        return null;
    }

    public int getRows() {
        if (getTerminalSettings() == null) {
            return 1;
        }

        final int charHeight = getTerminalSettings().getLineHeight();
        if (charHeight == 0) {
            return 1;
        }

        final int rows = getTerminalHeight() / charHeight;
        // Padding larger than the measured height makes the usable height negative, and -15 / 10
        // gives -1, so negative results are clamped to 0.
        if (rows < 0) {
            return 0;
        } else {
            return rows;
        }
    }

    public int getTerminalHeight() {
        // Usable pixels inside the vertical padding, meaningful only after measurement.
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    public Integer getTerminalSessionId() {
        return sessionId;
    }

    public TerminalSettings getTerminalSettings() {
        return settings;
    }

    public int getTerminalWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    public void setAttachedView(boolean viewOnline) {
        // Does nothing unless a live session exists for the stored id.
        if (hasTerminalSession()) {
            TerminalEmulator emulator = getCurrentTerminalSession().getEmulator();
            emulator.setOnlineMode(viewOnline);
        }
    }

    public void setTerminalSessionId(Integer terminalSession) {
        sessionId = terminalSession;
    }

    public void setTerminalSettings(TerminalSettings terminalSettings) {
        // Settings are stored even without a session, so later size calculations still use them.
        settings = terminalSettings;
        TerminalSession session = getCurrentTerminalSession();
        if (session != null) {
            TerminalEmulator emulator = session.getEmulator();
            emulator.setRenderSettings(settings);
        }
        updateTerminalSize();
    }
}
