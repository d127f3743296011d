/*
 * Emulates a character terminal over two ScreenBuffers, a main screen and an alternate screen.
 * Characters and already-parsed control sequences come in, and the code updates the active
 * buffer's cursor, scroll margins, attributes and modes, recording in a dirty-row array which
 * visible rows need repainting. Cursor, scroll-margin and saved-cursor values exist once per
 * screen, and the getters and setters pick the copy by the alternateScreen flag, so any read after
 * a screen switch sees the other screen's values. Drawing goes through an EmulatorRenderer built
 * with this instance, replies such as status reports leave through the EmulatorCallback, and bell
 * and repaint notices go to the SizeListener. Resizing reflows the main screen's lines using a
 * wrap mark on each row's first cell, and pauses output while it runs.
 */
package app.terminal.emulator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import app.terminal.EmulatorCallback;
import app.completion.CompletionRecord;
import terminal.screen.CellStyle;
import terminal.screen.CellUtils;
import terminal.screen.ScreenBuffer;
import terminal.screen.TerminalCell;
import app.settings.AttributeFactory;
import app.settings.AttributeState;
import app.settings.TerminalSettings;
import app.settings.TextAttributes;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.utils.ScreenUtils;
import com.valmenex.terminal.utils.logging.ExceptionReporter;

import logging.core.Logger;

import java.util.Arrays;
import java.util.Locale;

public class TerminalEmulator {

    /**
     * Does the drawing; it is created last in the constructor, after the buffers and modes it
     * reads have been set up.
     */
    private final EmulatorRenderer renderer;
    /**
     * Positions kept by saveCursor, one pair per screen; the Alt pair is read and written while
     * the alternate screen is active.
     */
    private int savedColumn;
    private int savedRow;
    private int savedAltColumn;
    private int savedAltRow;
    /**
     * Created on the first getSnapshot call and refilled in place after that, so every caller
     * shares the same object.
     */
    private BufferSnapshot bufferSnapshot = null;
    /**
     * Index 0 is the main screen and index 1 the alternate screen; initBuffers creates both at the
     * same size.
     */
    private ScreenBuffer[] buffers = new ScreenBuffer[2];
    /**
     * The active screen, always one of the two entries of buffers; nearly every method reads and
     * writes through it, so the swap in setAlternateScreen changes what all of them act on.
     */
    private ScreenBuffer buffer;
    /**
     * Kept unchanged from the constructor and only handed back by getRawBytes.
     */
    private byte[] rawBytes;
    /**
     * Absolute row recorded by enterCursorRow: the cursor's screen row plus the draw offset at
     * that moment.
     */
    private int cursorYPosition = 0;
    /**
     * While false, notifyScreenChanged sends nothing.
     */
    private boolean onlineMode = true;
    private boolean lineFeedMode;
    private boolean reverseVideo;
    private boolean alternateScreen;
    /**
     * While true, putChar drops every character and notifyScreenChanged sends nothing;
     * resizeBuffer sets it for the duration of its work.
     */
    private boolean paused;
    private boolean cursorVisible;
    private boolean applicationCursorKeys;
    /**
     * Scroll margins as 0-based screen rows, inclusive at both ends, one pair per screen;
     * resetState sets both pairs to the full height.
     */
    private int mainScrollTop;
    private int altScrollTop;
    private int mainScrollBottom;
    private int altScrollBottom;
    private EmulatorCallback callback;
    private TerminalSettings renderSettings = new TerminalSettings();
    private SizeListener listener;
    private String windowTitle;
    /**
     * Set through setCursorPosition(CompletionRecord); its position is a flat index of row *
     * columns + column.
     */
    private CompletionRecord cursorPosition;
    /**
     * Set true by setWindowTitle and cleared only through setTitleChanged.
     */
    private boolean titleChanged = false;
    /**
     * One flag per visible row, indexed by screen row. markDirty ignores indexes outside the
     * array, so callers may pass -1 or the row count without a check.
     */
    private boolean[] dirtyLines;
    /**
     * -1 means no mouse reporting; setMode stores 0 to 3 for modes 1000 to 1003.
     */
    private int mouseMode = -1;
    /**
     * 0 is the default format; setMode stores 1, 3 and 2 for modes 1005, 1006 and 1015.
     */
    private int mouseFormat = 0;

    /**
     * The buffers are built first because allocateDirtyLines and resetState take the row count
     * from the active buffer.
     */
    public TerminalEmulator(int columns, int rows, byte[] rawBytes) {
        initBuffers(columns, rows);
        this.savedColumn = 0;
        this.savedRow = 0;
        this.savedAltColumn = 0;
        this.savedAltRow = 0;
        this.rawBytes = rawBytes;
        renderer = new EmulatorRenderer(this);
    }

    /**
     * Writes the bottom margin of whichever screen is active.
     */
    private void setScrollBottom(int i) {
        if (!alternateScreen) {
            mainScrollBottom = i;
        } else {
            altScrollBottom = i;
        }
    }

    /**
     * Clears every tab stop of the active buffer; clearTabStop mode 3 leads here.
     */
    private void clearBufferDirty() {
        boolean[] tabStops = buffer.getTabStops();

        for (int i = 0; i < tabStops.length; i++) {
            tabStops[i] = false;
        }
    }

    private void clearDirtyLines() {
        Arrays.fill(dirtyLines, false);
    }

    /**
     * Clears the tab stop at the cursor column. The cursor can sit one past the last column after
     * printing there, and that position has no entry, which the bounds check covers.
     */
    private void clearCursorDirty() {
        int i = getCursorColumn();

        if (i < getColumns()) {
            buffer.getTabStops()[i] = false;
        }
    }

    /**
     * Replaces the dirty array with a fresh all-false one sized to the current row count;
     * resizeBuffer calls it once the row count has changed and then marks rows itself.
     */
    private void allocateDirtyLines() {
        dirtyLines = new boolean[getRowCount()];
    }

    /**
     * Reads the saved column of the active screen.
     */
    private int getSavedColumn() {
        if (!isAlternateScreen()) {
            return savedColumn;
        } else {
            return savedAltColumn;
        }
    }

    private int getSavedRow() {
        if (!isAlternateScreen()) {
            return savedRow;
        } else {
            return savedAltRow;
        }
    }

    private void markAllDirty() {
        Arrays.fill(dirtyLines, true);
    }

    /**
     * Returns modes to their defaults and both margin pairs to the full height of the active
     * buffer. It sets alternateScreen to false but does not change buffer, which is why
     * initBuffers makes the main screen active before calling it.
     */
    private void resetState() {
        lineFeedMode = false;
        reverseVideo = false;
        alternateScreen = false;
        setPaused(false);
        mainScrollTop = 0;
        mainScrollBottom = getRowCount() - 1;
        altScrollTop = 0;
        altScrollBottom = getRowCount() - 1;
    }

    /**
     * Creates fresh main and alternate screens and makes the main one active; the assignment must
     * come before allocateDirtyLines and resetState, which read getRowCount from it.
     */
    private void initBuffers(int columns, int rows) {
        buffers[0] = new ScreenBuffer(columns, rows);
        buffers[1] = new ScreenBuffer(columns, rows);
        buffer = buffers[0];
        cursorVisible = true;
        allocateDirtyLines();
        markAllDirty();
        resetState();
    }

    /**
     * Rows between the first drawn row and the first live row, so it counts how far the view sits
     * back in history; it is 0 exactly when isScrolledToBottom holds.
     */
    public int getVisibleRows() {
        return buffer.getScreenOffset() - buffer.getDrawOffset();
    }

    public boolean isAlternateScreen() {
        return alternateScreen;
    }

    public boolean isApplicationCursorKeys() {
        return applicationCursorKeys;
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    public boolean isLineFeedMode() {
        return lineFeedMode;
    }

    /**
     * False only when the margins span the full height, e.g. 24 rows with top 0 and bottom 23.
     */
    protected boolean isScrollRegionSet() {
        return getScrollTop() != 0 || getScrollBottom() != getRowCount() - 1;
    }

    public boolean isScrolledToBottom() {
        return buffer.getDrawOffset() == buffer.getScreenOffset();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isReverseVideo() {
        return reverseVideo;
    }

    /**
     * A missing listener means the bell is dropped.
     */
    protected void notifyBell() {
        if (listener != null) {
            listener.onBell();
        }
    }

    /**
     * Notifies the listener that the screen has changed
     */
    public void notifyScreenChanged() {
        // Suppressed while offline or paused, so changes made inside resizeBuffer send no notice
        // of their own.
        if (!onlineMode)
            return;
        if (isPaused()) {
            return;
        }
        if (listener != null) {
            listener.onScreenChanged();
        }
    }

    /**
     * Moves to column 0 and down one row. On the bottom margin the region scrolls up by one
     * through deleteRowsAt instead; on the last screen row, when that row is not the bottom
     * margin, the cursor stays where it is.
     */
    public void feedLine() {

        setCursorColumn(0);
        int cursorRow = getCursorRow();
        int scrollBottom = getScrollBottom();

        if (cursorRow == scrollBottom) {
            deleteRowsAt(isScrollRegionSet(), getScrollTop(), getScrollBottom());
        } else if (cursorRow < getRowCount() - 1) {
            markDirty(cursorRow);
            cursorRow++;
            setCursorRow(cursorRow);
            markDirty(cursorRow);
        }

    }


    /**
     * Replaces the renderer's attributes with a copy of a freshly built default configuration for
     * the current attribute key, so colors changed by setCharAttribute or setTextColors are
     * dropped; if cloning fails the old attributes stay.
     */
    public void cloneAttributes() {
        TextAttributes attrs = AttributeFactory.createEmulationConfig(renderer.getAttributes().getKey());
        try {
            renderer.setAttributes(attrs.clone());
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
        }
        notifyScreenChanged();


    }

    /**
     * Goes through setCursorColumn and setCursorRow, so a saved position that no longer fits is
     * clamped to the current size.
     */
    public void restoreCursor() {
        if (!isAlternateScreen()) {
            setCursorColumn(savedColumn);
            setCursorRow(savedRow);
        } else {
            setCursorColumn(savedAltColumn);
            setCursorRow(savedAltRow);
        }
    }

    /**
     * Stores into the pair of the screen active at this moment; switching screens in between makes
     * restoreCursor read the other pair.
     */
    public void saveCursor() {
        if (!isAlternateScreen()) {
            savedColumn = getCursorColumn();
            savedRow = getCursorRow();
        } else {
            savedAltColumn = getCursorColumn();
            savedAltRow = getCursorRow();
        }
    }

    /**
     * Moves the cursor down one row while it is above the bottom margin, or below the margin but
     * above the last row. Otherwise it scrolls: with no margins set, only a cursor on the last row
     * pushes the whole screen into history; with margins set, only the region's rows shift and its
     * top row is dropped.
     */
    protected void handleNewLine() {

        int cursorRow = getCursorRow();
        int scrollBottom = getScrollBottom();
        int scrollTop = getScrollTop();

        // Example with 24 rows and margins 5..10: a cursor on row 15 fails the first test, but 15
        // < 23 and 15 > 10, so it moves to row 16.
        if (cursorRow < scrollBottom || (cursorRow < getRowCount() - 1 && cursorRow > getScrollBottom())) {
            cursorRow++;
            setCursorRow(cursorRow);
        } else {

            if (!isScrollRegionSet()) {
                if (cursorRow >= getRowCount() - 1) {
                    // All visible content has moved, so the line now under the cursor is blanked
                    // and every row is marked for repaint.
                    buffer.scrollUp();
                    buffer.clearLine(buffer.getScreenOffset() + cursorRow);
                    markAllDirty();
                }
            } else {
                deleteRowsAt(isScrollRegionSet(), scrollTop, scrollBottom);
            }
        }
    }

    /**
     * Replaces each visible line with one from createFilledLines; i walks absolute buffer lines
     * while j counts screen rows for markDirty.
     */
    public void fillScreen() {
        int i;
        int j = 0;
        int offset = buffer.getScreenOffset();

        for (i = offset; i < getRowCount() + offset; i++) {
            buffer.setLine(i, buffer.createFilledLines(getColumns()));
            markDirty(j);
            j++;
        }
    }

    /**
     * Sets a tab stop at the cursor column, the counterpart of clearCursorDirty; a cursor one past
     * the last column sets none.
     */
    public void markCursorDirty() {

        int col = getCursorColumn();
        boolean[] tabStops = buffer.getTabStops();
        if (col < getColumns()) {
            tabStops[col] = true;
        }
    }

    /**
     * The stored value is absolute, so it stays tied to the same text line even when the view
     * later scrolls.
     */
    public void enterCursorRow() {
        cursorYPosition = getCursorRow() + getTopIndex();
        Logger.debug("--- enter cursor Y pos: %s", cursorYPosition);
    }

    /**
     * Out-of-range rows are ignored rather than rejected.
     */
    protected void markDirty(int i) {
        if (i >= 0 && i < dirtyLines.length)
            dirtyLines[i] = true;
    }

    /**
     * Returns the view to the live screen by setting the draw offset equal to the screen offset.
     */
    public void compactBuffer() {
        int drawOffset = buffer.getDrawOffset();
        int screenOffset = buffer.getScreenOffset();

        if (drawOffset != screenOffset) {
            buffer.setDrawOffset(screenOffset);
        }
    }

    /**
     * Returns the line height of the render settings.
     */
    public int getFontSize() {
        return renderSettings.getLineHeight();
    }

    /**
     * Takes 0-based inclusive rows; a negative top becomes 0 and a negative bottom becomes the
     * last row. Margins that fall outside the screen or are inverted leave everything unchanged,
     * while valid ones also send the cursor home.
     */
    public void setScrollMargins(int top, int bottom) {

        Logger.debug("setMargins(int top = %d, int bot = %d)", top, bottom);
        int i = getRowCount();
        if (top < 0) {
            top = 0;
        }
        if (bottom < 0) {
            bottom = i - 1;
        }
        if (top >= 0 && top < i && bottom >= 0 && bottom < i && bottom >= top) {
            setScrollTop(top);
            setScrollBottom(bottom);

            if (buffer.isOriginMode()) {
                setCursorColumn(0);
                // The row used here is mainScrollTop, whichever screen is active.
                setCursorRow(mainScrollTop);
            } else {
                setCursorColumn(0);
                setCursorRow(0);
            }
        }
    }

    /**
     * Advances the cursor by length tab stops through buffer.advanceTab and repaints the cursor
     * row; a length of 0 or less only repaints.
     */
    public void scrollUp(int length) {
        for (int i = 0; i < length; i++) {
            buffer.advanceTab();
        }
        markDirty(getCursorRow());
    }

    /**
     * Scales the cursor row by the line height through ScreenUtils.scaleOffset with a zero extra
     * offset.
     */
    public int getCursorPixelX() {
        return ScreenUtils.scaleOffset(getCursorRow(), renderSettings.getLineHeight(), 0.0F);
    }

    public int getCursorColumn() {
        return buffer.getCursorColumn();
    }

    /**
     * Callers that kept an earlier snapshot see it change, because the same object is refilled
     * with the current size and lines.
     */
    BufferSnapshot getSnapshot() {
        if (bufferSnapshot == null) {
            bufferSnapshot = new BufferSnapshot(getRowCount(), getColumns(), buffer.getScreenLines());
        } else {
            bufferSnapshot.setRows(getRowCount());
            bufferSnapshot.setColumns(getColumns());
            bufferSnapshot.setLines(buffer.getScreenLines());
        }
        return bufferSnapshot;
    }

    public TerminalCell[][] getCells() {
        return buffer.getScreenLines();
    }

    /**
     * One char per visible cell, with no line breaks added between rows.
     */
    public String getTextContent() {
        TerminalCell[] contents = buffer.getVisibleCells();
        char[] text = new char[contents.length];
        for (int i = 0; i < text.length; i++) {
            text[i] = contents[i].getChar();
        }
        return new String(text);
    }

    public TerminalCell[] getCurrentLine() {
        return buffer.getVisibleCells();
    }

    public int getMouseFormat() {
        return mouseFormat;
    }

    public int getMouseMode() {
        return mouseMode;
    }

    public int getRowCount() {
        return buffer.getRows();
    }

    public ScreenBuffer getBuffer() {
        return buffer;
    }

    public TerminalCell[][] getBufferCells() {
        return buffer.copyLines();
    }

    /**
     * Buffer rows are absolute; subtracting the screen offset gives the row on screen, e.g.
     * absolute row 110 with offset 100 is screen row 10.
     */
    public int getCursorRow() {
        return buffer.getCurrentRow() - buffer.getScreenOffset();
    }

    /**
     * Clamps into 0..columns-1 before storing.
     */
    public void setCursorColumn(int column) {
        if (column < 0) {
            column = 0;
        }
        if (column >= getColumns()) {
            column = getColumns() - 1;
        }
        buffer.setCursorColumn(column);
    }

    /**
     * Clamps into 0..rows-1, then stores the absolute row, screen offset plus row.
     */
    public void setCursorRow(int row) {
        int i = buffer.getScreenOffset();
        int j = getRowCount();
        if (row < 0) {
            row = 0;
        }
        if (row >= j) {
            row = j - 1;
        }
        buffer.setCurrentRow(i + row);
    }

    @Override
    public String toString() {
        return TerminalEmulator.class.getName() + "\r\n" + buffer.toString();
    }

    /**
     * The draw offset, the first buffer line shown in the view.
     */
    public int getTopIndex() {
        return buffer.getDrawOffset();
    }

    /**
     * Converts a 1-based row, as escape sequences send it, to the 0-based form; row 1 becomes 0.
     */
    public void setCursorRowOneBased(int row) {
        setCursorRow(row - 1);
    }

    /**
     * The screen offset, the first buffer line of the live screen.
     */
    public int getBottomIndex() {
        return buffer.getScreenOffset();
    }

    /**
     * Returns true when the value is consumed as a control, which makes putChar skip printing it.
     * Every code from 0x00 to 0x1F is consumed even when no case acts on it; 65533 is consumed
     * with no action, and 44975 leads to backspace(false).
     */
    public boolean handleControlChar(int b) {

        if (0x00 <= b && b <= 0x1F ||
                b == 65533 ||
                b == 44975) {

            if (b != 44975) {
                switch (b) {
                    case 0x07: // BELL
                        notifyBell();
                        break;
                    case 0x08: // BACKSPACE
                        buffer.backspace(true);
                        markDirty(getCursorRow());
                        break;
                    case 0x09: // TAB
                        buffer.advanceTab();
                        markDirty(getCursorRow());
                        break;
                    case 0x0A:
                    case 0x0B:
                    case 0x0C: // LF, VT, FF
                        handleNewLine();
                        break;
                    case 0x0D: // CR
                        // Only the column changes, so no row is marked for repaint.
                        buffer.carriageReturn();
                        break;
                    case 0x0E: // SO, switch to alternate character set
                        // The flag lives on the current attributes, so it applies to cells printed
                        // afterwards rather than to existing ones.
                        buffer.getCurrentAttributes().setAlternateCharset(true);
                        break;
                    case 0x0F: // SI, switch to standard character set
                        buffer.getCurrentAttributes().setAlternateCharset(false);
                        break;
                }
            } else {
                buffer.backspace(false);
            }

            return true;
        } else {
            return false;
        }
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public TerminalSettings getRenderSettings() {
        return renderSettings;
    }

    private void setSavedColumn(int column) {
        if (!isAlternateScreen()) {
            savedColumn = column;
        } else {
            savedAltColumn = column;
        }
    }

    private void setScrollTop(int i) {
        if (!alternateScreen) {
            mainScrollTop = i;
        } else {
            altScrollTop = i;
        }
    }

    /**
     * Nothing here changes the buffer; the callback is asked for 132 or 80 columns at the current
     * row count, and with no callback the request is dropped.
     */
    private void applyColumnMode(boolean enable) {
        int r = getRowCount();
        int c = enable ? 132 : 80;
        if (callback != null) {
            callback.onSizeChanged(r, c);
        }
    }

    /**
     * Type 0 erases from the cursor to the end of its row and then the rows below down to the
     * bottom margin; type 1 erases the row from its start through the cursor and the rows from the
     * top margin to just above the cursor; type 2 erases every row. Other types do nothing, and an
     * exception from the buffer is reported with the cursor and margins instead of propagating.
     */
    public void eraseInDisplay(final int type) {

        final int x = getCursorColumn();
        final int y = getCursorRow();
        final int scrollTop = getScrollTop();
        final int scrollBottom = getScrollBottom();

        try {
            switch (type) {
                case 0: // Erase below (default).
                    // Example with 80 columns, cursor at column 10 of row 5 and bottom margin 23:
                    // this erases columns 10..79 of row 5, the next call erases rows 6..23 with
                    // height 18, and rows 5..23 are marked.
                    buffer.eraseRegion(x, y, getColumns() - x, 1);
                    // The height scrollBottom - y covers the rest of the region, starting
                    // from y + 1.
                    buffer.eraseRegion(0, y + 1, getColumns(), scrollBottom - y);
                    markDirtyRange(y, scrollBottom + 1);
                    break;
                case 1: // Erase above.
                    buffer.eraseRegion(0, y, x + 1, 1);
                    // The height y - scrollTop covers rows scrollTop..y-1; with the cursor on the
                    // top margin it is 0.
                    buffer.eraseRegion(0, scrollTop, getColumns(), y - scrollTop);
                    markDirtyRange(0, y);
                    break;
                case 2: // Erase complete display. All lines are erased and the cursor does not change position
                    buffer.eraseRegion(0, 0, getColumns(), getRowCount());
                    markDirtyRange(0, getRowCount());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ExceptionReporter.getDefaultInstance().getReporter().reportException(e);
            Logger.error("args: Cursor: (%d:%d) Scroll regions: %d %d", x, y, scrollTop, scrollBottom);
        }
    }

    /**
     * For each line, removes the row at max(cursor row, top margin) and inserts a blank row at the
     * bottom margin, so rows from the start down shift up by one. Nothing happens when the cursor
     * is at or below the bottom margin, or when cursor row plus count stays above the top margin.
     */
    public void insertLines(int lines) {
        int row = getCursorRow();
        int scrollTop = getScrollTop();
        int scrollBottom = getScrollBottom();

        int screenOffset = buffer.getScreenOffset();

        if (lines + row >= scrollTop && row < scrollBottom) {
            int i = Math.max(row, scrollTop);
            // Caps the count at the rows left in the region, e.g. start 5, bottom margin 10 and a
            // count of 20 give 6.
            lines = Math.min(lines, scrollBottom - i + 1);

            for (int j = 0; j < lines; j++) {
                TerminalCell[] blankLines = buffer.createBlankLines(getColumns());
                buffer.removeLine(screenOffset + i);
                buffer.insertLine(screenOffset + scrollBottom, blankLines);
            }

            markDirtyRange(i, scrollBottom + 1);
        }
    }

    /**
     * Each pass shifts the region down one row and blanks the top margin row through insertRowsAt.
     */
    public void scrollRegionUp(int length) {
        for (int i = 0; i < length; i++) {
            insertRowsAt(isScrollRegionSet(), getScrollTop(), getScrollBottom());
        }
    }

    /**
     * Each pass shifts the region up one row and blanks the bottom margin row through
     * deleteRowsAt.
     */
    public void scrollRegionDown(int length) {
        for (int i = 0; i < length; i++) {
            deleteRowsAt(isScrollRegionSet(), getScrollTop(), getScrollBottom());
        }
    }

    /**
     * Resets the single palette entry attr to the value from a fresh default configuration for the
     * same key, leaving other entries as they are.
     */
    public void setCharAttribute(int attr) {
        TextAttributes attrs = renderer.getAttributes();
        // Restore the color at this index from the defaults
        attrs.setColor(attr, AttributeFactory.createEmulationConfig(attrs.getKey()).getColor(attr));
        notifyScreenChanged();
    }

    /**
     * Mode 0 clears the stop at the cursor column and mode 3 clears them all; any other mode does
     * nothing.
     */
    public void clearTabStop(int mode) {
        switch (mode) {
            case 0:
                clearCursorDirty();
                break;
            case 3:
                clearBufferDirty();
                break;
        }
    }

    /**
     * Adds length to the draw offset, the first row drawn, and floors it at 0; the cursor itself
     * does not move. Synchronizing on this makes it wait for a running resizeBuffer.
     */
    public synchronized void moveCursorUp(int length) {
        length = buffer.getDrawOffset() + length;
        if (length < 0) {
            length = 0;
        }
        buffer.setDrawOffset(length);
    }

    /**
     * Adds length to the draw offset and caps it at the screen offset, so the view can reach the
     * live screen but not go past it; there is no floor at 0 here.
     */
    public synchronized void moveCursorDown(int length) {
        length = buffer.getDrawOffset() + length;
        length = length > buffer.getScreenOffset() ? buffer.getScreenOffset() : length;
        buffer.setDrawOffset(length);
    }

    /**
     * Passes the value straight to buffer.setScrollbackLimit.
     */
    public void setScrollOffset(int offset) {
        buffer.setScrollbackLimit(offset);
    }

    public String getWindowTitle() {
        return windowTitle;
    }

    /**
     * Moves relative to the current row with clamping to the screen; margins are not considered.
     */
    public void moveCursorRow(int length) {
        int cursorRow = getCursorRow();
        cursorRow += length;
        setCursorRow(cursorRow);
    }

    private void setSavedRow(int row) {
        if (!isAlternateScreen()) {
            savedRow = row;
        } else {
            savedAltRow = row;
        }
    }

    /**
     * Half-open range, top included and bottom excluded.
     */
    protected void markDirtyRange(int top, int bottom) {
        for (int i = top; i < bottom; i++) {
            markDirty(i);
        }
    }

    public void setRendererFlag(boolean blinkFlag) {
        renderer.setBlinkFlag(blinkFlag);
    }

    /**
     * Moves to column times on the cursor's current row; in origin mode it passes 2, which makes
     * setCursorPosition hold the row inside the margins.
     */
    public void repositionCursor(int times) {
        setCursorPosition(times, getCursorRow(), buffer.isOriginMode() ? 2 : 0);
        markDirty(getCursorRow());
    }

    public boolean isTitleChanged() {
        return titleChanged;
    }

    /**
     * A pause drops the character before anything else, including the repaint mark. A cursor
     * already one past the last column with auto-wrap on means the line is ended first, with a
     * carriage return then a newline, so the character lands at column 0 of the next row.
     */
    public void putChar(char c) {
        if (paused) {
            return;
        }

        if (!handleControlChar(c)) {
            if (buffer.cursorColumn == buffer.columns && buffer.isAutoWrap()) {
                markDirty(buffer.cursorRow - buffer.screenOffset);
                buffer.carriageReturn();
                handleNewLine();
            }
            buffer.printChar(c);
        }

        // Marked after printing because a wrap may have moved the cursor to another row; the
        // earlier mark covered the row it left.
        markDirty(buffer.cursorRow - buffer.screenOffset);
    }

    /**
     * Resizes the buffer to the given sizes
     */
    public void resizeBuffer(int rows, int columns) {

        // Holding the monitor keeps moveCursorUp and moveCursorDown out while lines move, and the
        // pause drops incoming characters and screen notices until the end.
        synchronized (this) {
            setPaused(true);
            int r = getRowCount();
            int c = getColumns();
            int offset = buffer.getScreenOffset();
            int i, j;
            try {
                // Width is reflowed first and height second, both from the old sizes read above; a
                // failure is reported and the cursor and dirty rows are still brought to the new
                // size.
                scrollRegionMove(columns, rows, r, c, offset);
                reflowRows(rows, columns, r, offset);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            // The buffer already has its new size here, so these bounds repeat what
            // setCursorColumn and setCursorRow would clamp anyway.
            i = getCursorColumn();
            j = getCursorRow();

            if (j >= rows) {
                j = rows - 1;
            }

            if (i >= columns) {
                i = columns - 1;
            }

            setCursorColumn(i);
            setCursorRow(j);
            allocateDirtyLines();

            // After a resize the alternate screen marks no row while the main screen marks every
            // row.
            if (isAlternateScreen()) {
                clearDirtyLines();
            } else {
                markAllDirty();
            }
            setPaused(false);

            // Force our saved cursor to fit into the new buffer sizes
            if (getSavedColumn() > columns) {
                setSavedColumn(columns - 1);
            }
            if (getSavedRow() > rows) {
                setSavedRow(rows - 1);
            }
        }
    }

    public CompletionRecord getCursorPosition() {
        return cursorPosition;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Reads the bottom margin of the active screen.
     */
    protected int getScrollBottom() {
        if (!alternateScreen) {
            return mainScrollBottom;
        } else {
            return altScrollBottom;
        }
    }

    public int getScrollTop() {
        if (!alternateScreen) {
            return mainScrollTop;
        } else {
            return altScrollTop;
        }
    }

    /**
     * Calls buffer.deleteCharacters at the cursor for length cells and repaints the cursor row.
     */
    public void insertBlankCells(int length) {
        buffer.deleteCharacters(getCursorColumn(), getCursorRow(), length);
        markDirty(getCursorRow());
    }

    /**
     * For each line, removes the row at the bottom margin and inserts a blank row at max(cursor
     * row, top margin), so rows from there down shift down by one. The guard and the cap on the
     * count match insertLines.
     */
    public void deleteLines(int lines) {
        int row = getCursorRow();
        int scrollTop = getScrollTop();
        int scrollBottom = getScrollBottom();
        int screenOffset = buffer.getScreenOffset();

        if (lines + row >= scrollTop && row < scrollBottom) {
            int i = Math.max(row, scrollTop);
            lines = Math.min(lines, scrollBottom - i + 1);

            for (int j = 0; j < lines; j++) {
                TerminalCell[] blankLines = buffer.createBlankLines(getColumns());
                buffer.removeLine(screenOffset + scrollBottom);
                buffer.insertLine(screenOffset + i, blankLines);
            }

            markDirtyRange(i, scrollBottom + 1);
        }
    }

    /**
     * Repeats the character in the cell left of the cursor through putChar, so wrapping and
     * control handling apply to each copy; at column 0 nothing is repeated. The row indexes
     * getScreenLines by screen row.
     */
    public void repeatLastChar(int times) {
        int col = getCursorColumn();
        int row = getCursorRow();

        if (col == 0)
            return;
        TerminalCell[] line = buffer.getScreenLines()[row];
        char sym = CellUtils.getChar(line[col - 1]);
        for (int i = 0; i < times; i++) {
            putChar(sym);
        }
    }

    public int getColumns() {
        return buffer.getColumns();
    }

    /**
     * Erases cells from the cursor rightward without shifting the rest, capped at the row end,
     * e.g. 80 columns, cursor at 75 and a count of 10 erase 5 cells.
     */
    public void deleteCells(int count) {
        int col = getCursorColumn();
        count = Math.min(getColumns() - col, count);
        buffer.eraseRegion(col, getCursorRow(), count, 1);
        markDirty(getCursorRow());
    }

    /**
     * Moves the cursor back length tab stops through buffer.retreatTab and repaints the cursor
     * row.
     */
    public void scrollBufferUp(int length) {
        for (int i = 0; i < length; i++) {
            buffer.retreatTab();
        }
        markDirty(getCursorRow());
    }

    /**
     * Shifts the cells at and after the cursor right by the count, dropping those pushed past the
     * end, and fills the gap with blanks styled from the current attributes. The count is capped
     * at the cells left on the row and floored at 0.
     */
    public void insertCharacters(int count) {
        AttributeState currentAttributes = buffer.getCurrentAttributes();
        int cursorColumn = getCursorColumn();
        int cursorRow = getCursorRow();
        int screenOffset = buffer.getScreenOffset();
        // Example with 80 columns, cursor at 78 and a count of 5: the count becomes 2, the copy
        // below moves 80 - 2 - 78 = 0 cells, and columns 78 and 79 become blank.
        int actualInsertCount = Math.max(0, Math.min(buffer.getColumns() - cursorColumn, count));
        TerminalCell[] line = buffer.getLine(screenOffset + cursorRow);
        TerminalCell blank = new TerminalCell(CellUtils.SPACE_CELL.getChar(), currentAttributes.getStyle());

        CellUtils.applyStyle(blank, currentAttributes.getBackground(), currentAttributes.getForeground(),
                currentAttributes.isBold(), currentAttributes.isUnderline(), currentAttributes.isInverse(),
                currentAttributes.isBlink(), currentAttributes.isInvisible(), currentAttributes.isAlternateCharset(),
                isReverseVideo());

        // Shift the rest of the line right to make room for the inserted cells
        System.arraycopy(line, cursorColumn, line, cursorColumn + actualInsertCount, line.length - actualInsertCount - cursorColumn);
        for (int i = cursorColumn; i < cursorColumn + actualInsertCount; i++) {
            line[i] = new TerminalCell(blank.getChar(), new CellStyle(blank.getStyle()));
        }

        markDirty(cursorRow);
    }

    /**
     * Sets the buffer's insert mode; setAnsiMode mode 4 comes through here.
     */
    public void setCursorWrap(boolean enable) {
        buffer.setInsertMode(enable);
    }

    /**
     * Splits the record's flat position back into column and row, e.g. 165 with 80 columns gives
     * (5, 2); null when no record is set.
     */
    public Point getCursorPixelPosition() {
        if (cursorPosition != null) {
            int columns = getBuffer().getColumns();
            int pos = cursorPosition.getPosition();
            Point cursor = new Point(pos % columns, pos / columns);
            return cursor;
        }
        return null;
    }

    public void setOnlineMode(final boolean onlineMode) {
        Logger.debug("SetOnlineMode = %s", onlineMode);
        this.onlineMode = onlineMode;
    }

    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    public void setTitleChanged(final boolean titleChanged) {
        this.titleChanged = titleChanged;
    }

    /**
     * Without a callback, status replies from sendBytes and column-mode requests are dropped.
     */
    public void setCallback(final EmulatorCallback callback) {
        this.callback = callback;
    }

    /**
     * Clears every line of the live screen through buffer.clearLine; the dirty array is not
     * touched, so setMode mode 3 marks the rows itself afterwards.
     */
    protected void markAllRowsDirty() {
        int j = buffer.getScreenOffset();
        for (int i = j; i < getRowCount() + j; i++) {
            buffer.clearLine(i);
        }
    }

    /**
     * Adjusts the height after scrollRegionMove has fixed the width. When shrinking the main
     * screen, a cursor that would fall below the new last row makes the screen scroll until it
     * fits, with the view following each step; the alternate screen drops its bottom rows instead.
     * When growing, the alternate screen gets new lines and the main screen pulls rows back from
     * history only when the cursor sat on the old last row.
     */
    private void reflowRows(int rows, int columns, int oldRows, int offs) {
        if (rows < oldRows) {
            if (!isAlternateScreen()) {
                if (getCursorRow() >= rows) {
                    int dif = getCursorRow();

                    // The count is fixed from the cursor row read before the loop, e.g. cursor row
                    // 22 with 20 new rows gives 22 - 19 = 3 scrolls.
                    for (int i = 0; i < dif - (rows - 1); i++) {
                        buffer.scrollScreen();
                        buffer.setDrawOffset(buffer.getScreenOffset());
                    }
                }
            } else {
                for (int i = rows; i < oldRows; i++) {
                    buffer.removeLine(i + offs);
                }
            }
        } else {

            if (rows > oldRows) {
                if (isAlternateScreen()) {
                    for (int i = oldRows; i < rows; i++) {
                        buffer.setLine(i + offs, buffer.createLine(columns));
                    }
                } else {
                    // Restore scrolled buffer back to its visible position
                    if (getCursorRow() < rows && getCursorRow() == oldRows - 1)
                        for (int i = oldRows; i < rows; i++) {
                            buffer.scrollBack();
                            buffer.setDrawOffset(buffer.getScreenOffset());
                        }
                }
            }
        }
        // Margins go back to the full new height on the active screen only, and the buffer takes
        // the new row count last.
        setScrollTop(0);
        setScrollBottom(rows - 1);
        buffer.setRows(rows);
    }

    /**
     * Numbers not listed are ignored, and modes 2, 4, 8 and 9 only log. Mode 3 resets the main
     * margins, homes the cursor, clears the live screen and asks the callback for 80 or 132
     * columns.
     */
    public void setMode(int mode, boolean enable) {
        switch (mode) {
            case 1:
                applicationCursorKeys = enable;
                Logger.debug("setMode Control cursor via CSI = %s", enable);
                break;
            case 2:
                Logger.debug("Switch to V52 mode %s", enable);
                break;
            case 3: // SetColumnMode: Switches between 80 column mode or 132 column mode
                mainScrollTop = 0; // Enables scrolling mode for the whole screen
                mainScrollBottom = getRowCount() - 1; // Enables scrolling mode for the whole screen
                // Origin mode 0 places the cursor at the top-left corner with no margin clamping.
                setCursorPosition(0, 0, 0);
                markAllRowsDirty();

                if (enable) {
                    Logger.debug("setMode Set size to 132", new Object[0]);
                } else {
                    Logger.debug("setMode Set size to 80", new Object[0]);
                }
                markDirtyRange(0, getRowCount());
                applyColumnMode(enable);
                break;
            case 4: // SetSmoothScrollingMode
                break;
            case 5:
                Logger.debug("setMode Reverse video = %s", enable);
                reverseVideo = enable;
                markDirtyRange(0, getRowCount());
                break;
            case 6: // SetOriginMode: In origin mode, addressing is relative and confined to the scroll region
                Logger.debug("setMode Indepent lines on screen = %s", enable);
                // The cursor goes to the top margin when origin mode turns on and to row 0 when it
                // turns off, and to column 0 either way.
                buffer.setOriginMode(enable);
                if (enable) {
                    setCursorRow(getScrollTop());
                } else {
                    setCursorRow(0);
                }

                setCursorColumn(0);
                break;
            case 7: // SetAutoWrapMode: Enables character wrapping
                Logger.debug("setMode SetAutoWrapLineMode = %s", enable);
                buffer.setAutoWrap(enable);
                break;
            case 8: // SetAutoRepeatMode: Enables auto-repeating keys
                Logger.debug("setMode Set auto-repeate mode = %s", enable);
                break;
            case 9:
                Logger.debug("setMode Set SET_X10_MOUSE mode = %s", enable);
                break;
            case 20: // SetLineFeedMode
                Logger.debug("setMode Set line feed to: %s", enable);
                lineFeedMode = enable;
                break;
            case 47:
                Logger.debug("setMode Alternate screen using = %s", enable);
                setAlternateScreen(enable);
                break;
            case 25: // Cursor visible
                setCursorVisible(enable);
                break;
            case 1047:
                // 1047: when leaving the alternate screen buffer, clear it first
                Logger.debug("setMode Alternate screen using with clearing= %s", enable);
                // The erase runs while the alternate buffer is still active, so the main screen is
                // untouched.
                if (!enable && alternateScreen) {
                    buffer.eraseRegion(0, getScrollTop(), getColumns(), getScrollBottom() - getScrollTop() + 1);
                    markDirtyRange(0, getRowCount());
                }
                setAlternateScreen(enable);
                break;
            case 1049:
                // 1049: save the cursor and switch to the alternate screen buffer, clearing it; restore on leaving
                Logger.debug("setMode Alternate screen using with saving cursor = %s", enable);
                if (enable) {
                    // Saving before the switch puts the position in the main screen's pair, and
                    // restoring after switching back reads that same pair.
                    saveCursor();
                }
                setAlternateScreen(enable);

                if (enable) {
                    // buffer is the alternate one by now, so this erases it between the margins
                    // that setAlternateScreen just copied from the main screen.
                    buffer.eraseRegion(0, getScrollTop(), getColumns(), getScrollBottom() - getScrollTop() + 1);
                }

                if (!enable) {
                    restoreCursor();
                }
                break;
            case 1000:
                // mouse
                Logger.debug("setMode mouse mode: %s=%s", mode, enable);
                if (enable) {
                    // Turning off any of modes 1000 to 1003 sets -1, whichever of them is active.
                    mouseMode = 0;
                } else {
                    mouseMode = -1;
                }
                break;
            case 1001:
                // mouse
                Logger.debug("setMode mouse mode: %s=%s", mode, enable);
                if (enable) {
                    mouseMode = 1;
                } else {
                    mouseMode = -1;
                }
                break;
            case 1002:
                // mouse
                Logger.debug("setMode mouse mode: %s=%s", mode, enable);
                if (enable) {
                    mouseMode = 2;
                } else {
                    mouseMode = -1;
                }
                break;
            case 1003:
                // mouse
                Logger.debug("setMode mouse mode: %s=%s", mode, enable);
                if (enable) {
                    mouseMode = 3;
                } else {
                    mouseMode = -1;
                }
                break;
            case 1005:
                // mouse
                Logger.debug("setMode mouse format: %s=%s", mode, enable);
                if (enable) {
                    // Turning off any format mode sets the default 0, whichever format is active.
                    mouseFormat = 1;
                } else {
                    mouseFormat = 0;
                }
                break;
            case 1006:
                // mouse
                Logger.debug("setMode mouse format: %s=%s", mode, enable);
                if (enable) {
                    mouseFormat = 3;
                } else {
                    mouseFormat = 0;
                }
                break;
            case 1015:
                // mouse
                Logger.debug("setMode mouse format: %s=%s", mode, enable);
                if (enable) {
                    mouseFormat = 2;
                } else {
                    mouseFormat = 0;
                }
                break;
        }
    }

    /**
     * Builds a half-open column range on the cursor row: mode 0 from the cursor to the end, mode 1
     * from column 0 through the cursor, mode 2 the whole row. Any other mode leaves both ends at
     * 0, an empty range; e.g. cursor 10 in mode 1 erases the 11 cells 0..10.
     */
    public void eraseInLine(int mode) {

        int cursorColumn = getCursorColumn();
        int cursorRow = getCursorRow();
        int start = 0;
        int end = 0;
        switch (mode) {
            case 0: // From the cursor to the end of the line
                end = getColumns();
                start = cursorColumn;
                break;
            case 1: // From the start of the line to the cursor
                end = cursorColumn + 1;
                break;
            case 2: // Whole line
                end = getColumns();
                break;
        }
        buffer.eraseRegion(start, cursorRow, end - start, 1);
        markDirty(cursorRow);
    }

    public void setOriginRelative(boolean enable) {
        buffer.setOriginMode(enable);
    }

    public TextAttributes getAttributes() {
        return renderer.getAttributes();
    }

    /**
     * Reflows every line when the width changes. Rows whose first cell is marked wrapped are
     * treated as wrapped continuations of the row above: on shrink the cut-off tail is carried
     * onto such a row or onto a newly inserted one, and on growth the continuation is pulled back
     * up. The alternate screen is never reflowed, only cut or padded per row.
     */
    private void scrollRegionMove(int columns, int rows, int oldRows, int oldColumns, int offs) {
        // Shrinking walks every main-screen line, history included, and cuts it to the new width;
        // growing merges continuation rows back into the row above. The alternate screen is only
        // cut or padded within its visible rows.
        if (columns < oldColumns) {

            if (!isAlternateScreen()) {
                // Cut each line to the new width and move the overflow onto a wrapped continuation line
                for (int i = 0; i < buffer.getLineCount() - 1; i++) {

                    // The loop stops one short of the last line because each pass also reads the
                    // line after it.
                    TerminalCell[] line = buffer.getLine(i);
                    TerminalCell[] next = buffer.getLine(i + 1);
                    TerminalCell[] newLine = buffer.createLine(columns);

                    // The next row already continues this one, so the cut-off tail is put in front
                    // of it and the merged row carries the wrap mark; the mark is cleared on
                    // next[0] first because that cell ends up inside the row. With 100 old and 80
                    // new columns the merged row holds 20 + 100 = 120 cells, and the next pass,
                    // seeing it as line, cuts it to 80 again.
                    if (CellUtils.isWrapped(next[0])) {
                        CellUtils.setWrapped(next[0], false);

                        TerminalCell[] overflow = buffer.createLine(next.length + line.length - columns);
                        System.arraycopy(line, 0, newLine, 0, columns);
                        System.arraycopy(line, columns, overflow, 0, line.length - columns);
                        System.arraycopy(next, 0, overflow, line.length - columns, next.length);
                        // Marks the first overflow cell as wrapped, which marks the new first cell
                        // of the continuation row.
                        CellUtils.setWrapped(overflow[0], true);
                        buffer.setLine(i, newLine);
                        buffer.setLine(i + 1, overflow);

                    } else {
                        // The overflow row is at least one full row wide: 100 old and 80 new
                        // columns give a 20-cell tail copied into an 80-cell row, while a tail
                        // longer than the new width keeps its own length.
                        TerminalCell[] overflow = buffer.createLine(!(line.length - columns < columns) ? line.length - columns : columns);
                        System.arraycopy(line, 0, newLine, 0, columns);
                        System.arraycopy(line, columns, overflow, 0, line.length - columns);
                        buffer.setLine(i, newLine);
                        // Only a non-blank overflow gets its own line
                        for (int j = 0; j < overflow.length; j++) {
                            // A tail with any visible cell becomes a new wrapped row below; an
                            // all-blank tail is dropped. The inserted row is visited as line on
                            // the next pass, since the line count has grown.
                            if (!overflow[j].equals(CellUtils.SPACE_CELL) && !overflow[j].equals(CellUtils.FILL_CELL)) {
                                CellUtils.setWrapped(overflow[0], true);
                                buffer.insertLine(i + 1, overflow);
                                // The cursor's absolute row is moved down with the rows below the
                                // insertion unless the cursor is on row i.
                                if (i != buffer.getCurrentRow()) {
                                    buffer.setCurrentRow(buffer.getCurrentRow() + 1);
                                }
                                // The screen offset moves down one line, and the view is set to
                                // the live screen so it stays on the newest rows.
                                buffer.scrollScreen();
                                buffer.setDrawOffset(getBottomIndex());
                                break;
                            }
                        }
                    }
                }

                // The last line has no following line to merge with, so it is cut on its own.
                TerminalCell[] pLastLine = buffer.getLine(buffer.getLineCount() - 1);

                TerminalCell[] pLastLineNew = buffer.createLine(columns);
                TerminalCell[] pLastLineOverflow = buffer.createLine(!(pLastLine.length - columns < columns) ? pLastLine.length - columns : columns);
                System.arraycopy(pLastLine, 0, pLastLineNew, 0, columns);
                System.arraycopy(pLastLine, columns, pLastLineOverflow, 0, pLastLine.length - columns);
                buffer.setLine(buffer.getLineCount() - 1, pLastLineNew);

                // Only the first oldColumns - columns cells hold the copied tail; a visible cell
                // among them moves the cursor row and screen offset as in the loop above.
                for (int x = 0; x < (oldColumns - columns); x++) {
                    if (!pLastLineOverflow[x].equals(CellUtils.SPACE_CELL) && !pLastLineOverflow[x].equals(CellUtils.FILL_CELL)) {
                        CellUtils.setWrapped(pLastLineOverflow[0], true);
                        if (buffer.getLineCount() - 1 != buffer.getCurrentRow()) {
                            buffer.setCurrentRow(buffer.getCurrentRow() + 1);
                        }
                        buffer.scrollScreen();
                        buffer.setDrawOffset(getBottomIndex());
                        break;
                    }
                }
            } else {
                // Each visible row keeps its first columns cells; the rest is dropped and no rows
                // are added.
                for (int i = 0; i < oldRows; i++) {
                    TerminalCell[] pLine = buffer.getLine(offs + i);
                    TerminalCell[] pLineNew = buffer.createLine(columns);
                    System.arraycopy(pLine, 0, pLineNew, 0, columns);
                    buffer.setLine(offs + i, pLineNew);
                }
            }
        } else if (oldColumns < columns) {

            if (isAlternateScreen()) {
                for (int i = 0; i < oldRows; i++) {
                    TerminalCell[] pLine = buffer.getLine(offs + i);
                    TerminalCell[] pLineNew = buffer.createLine(columns);
                    // Each row is copied into a wider new row, the extra cells coming from
                    // createLine.
                    System.arraycopy(pLine, 0, pLineNew, 0, pLine.length < columns ? pLine.length : columns);
                    buffer.setLine(offs + i, pLineNew);
                }
            } else {
                // Growing reverses the wrap: each continuation row is pulled back into the row
                // above as far as it fits.
                for (int i = 0; i < buffer.getLineCount() - 1; i++) {

                    TerminalCell[] line = buffer.getLine(i);
                    TerminalCell[] next = buffer.getLine(i + 1);

                    if (CellUtils.isWrapped(next[0])) {
                        int pos = 0;
                        // Finds the last visible cell of the continuation, scanning down to index
                        // 1; if every cell from 1 on is blank, pos stays 0 and only the first cell
                        // is moved.
                        for (int j = next.length - 1; j > 0; j--) {
                            if (next[j].equals(CellUtils.SPACE_CELL) || next[j].equals(CellUtils.FILL_CELL)) {
                                // Loop
                            } else {
                                pos = j;
                                break;
                            }
                        }

                        TerminalCell[] newLine = buffer.createLine(columns);
                        CellUtils.setWrapped(next[0], false);

                        // Example with 80 old and 120 new columns: pos 29 gives 80 + 30 = 110 <=
                        // 120, so cells 0..29 land at 80..109 and the continuation row is removed;
                        // pos 59 gives 140 > 120, so 40 cells fit and the remaining 60 - 40 = 20
                        // start a new wrapped row.
                        if (oldColumns + pos + 1 <= columns) {
                            System.arraycopy(line, 0, newLine, 0, oldColumns);
                            System.arraycopy(next, 0, newLine, oldColumns, pos + 1);
                            buffer.setLine(i, newLine);
                            buffer.removeLine(i + 1);

                            // The cursor's absolute row is moved up with the rows below the
                            // removed one unless the cursor is on row i.
                            if (i != buffer.getCurrentRow()) {
                                buffer.setCurrentRow(buffer.getCurrentRow() - 1);
                            }
                            buffer.scrollBack();
                            buffer.setDrawOffset(getBottomIndex());

                        } else {
                            TerminalCell[] excess = buffer.createLine(columns);
                            System.arraycopy(line, 0, newLine, 0, oldColumns);
                            System.arraycopy(next, 0, newLine, oldColumns, columns - oldColumns);
                            System.arraycopy(next, columns - oldColumns, excess, 0, pos + 1 - columns + oldColumns);
                            CellUtils.setWrapped(excess[0], true);
                            buffer.setLine(i, newLine);
                            buffer.setLine(i + 1, excess);
                        }
                    } else {
                        // An unwrapped row is only widened, keeping its cells at their columns.
                        TerminalCell[] newLine = buffer.createLine(columns);
                        System.arraycopy(line, 0, newLine, 0, line.length);
                        buffer.setLine(i, newLine);
                    }
                }

                TerminalCell[] pLastLine = buffer.getLine(buffer.getLineCount() - 1);
                TerminalCell[] pLastLineNew = buffer.createLine(columns);
                System.arraycopy(pLastLine, 0, pLastLineNew, 0, pLastLine.length);
                buffer.setLine(buffer.getLineCount() - 1, pLastLineNew);
            }
        }
        // The column count is updated only after every line is rebuilt; the line widths above come
        // from the columns argument.
        buffer.setColumns(columns);
    }


    /** Handler for vertical cursor movement
     * Can also be used for cursor scrolling
     */
    public void moveCursorVertical(final boolean isVertical) {

        // True moves up one row and scrolls the region down when on the top margin; false moves
        // down and scrolls the region up when on the bottom margin. Both pass origin mode 0, so
        // only clamping to the screen applies.
        int row = getCursorRow();

        if (isVertical) {
            if (row == getScrollTop()) {
                insertRowsAt(isScrollRegionSet(), getScrollTop(), getScrollBottom());
            } else {
                setCursorPosition(getCursorColumn(), getCursorRow() - 1, 0);
            }
        } else {
            if (row == getScrollBottom()) {
                deleteRowsAt(isScrollRegionSet(), getScrollTop(), getScrollBottom());
            } else {
                setCursorPosition(getCursorColumn(), getCursorRow() + 1, 0);
            }
        }
    }

    /**
     * Copies each row from scrollTop + 1 through scrollBottom one position up, overwriting the top
     * row, then gives the bottom row a new blank line so no row array stays at two positions.
     * Marking starts one row above the top, which markDirty ignores when the top is 0.
     */
    protected void deleteRowsAt(boolean moveScreenDown, int scrollTop, int scrollBottom) {
        // NOTE: moveScreenDown is not used
        int i = buffer.getScreenOffset();

        for (int j = scrollTop + 1; j < scrollBottom + 1; j++) {
            TerminalCell[] pLine = buffer.getLine(i + j);
            buffer.setLine((i + j) - 1, pLine);
        }

        buffer.setLine(i + scrollBottom, buffer.createBlankLines(getColumns()));
        markDirtyRange(scrollTop - 1, scrollBottom + 1);
    }

    /**
     * Mode 4 switches insert mode, mode 20 line feed mode, mode 2 only logs, and others are
     * ignored.
     */
    public void setAnsiMode(int mode, boolean enable) {
        switch (mode) {
            case 2:
                Logger.debug("Switch to V52 mode %s", enable);
                break;
            case 4:
                setCursorWrap(enable);
                break;
            case 20:
                Logger.debug("setMode Set line feed to: %s", enable);
                lineFeedMode = enable;
                break;
        }
    }

    public void drawScrolled(Canvas canvas, int x, int y) {
        // The canvas is shifted down one line height for the renderer and shifted back after, so
        // it leaves as it came in; draw does the same.
        canvas.translate(0, renderSettings.getLineHeight());
        renderer.drawScrolled(canvas, renderSettings, x, y);
        canvas.translate(0, -renderSettings.getLineHeight());
    }

    public void setCursorVisible(final boolean mode) {
        this.cursorVisible = mode;
    }

    /**
     * Changes the renderer's current attributes object in place and hands it back to the renderer
     * before asking for a repaint.
     */
    public void setTextColors(final int fgIndex, final int bgIndex) {
        TextAttributes attrs = renderer.getAttributes();

        attrs.setColor(fgIndex, bgIndex);
        renderer.setAttributes(attrs);
        notifyScreenChanged();
    }

    /**
     * The flag stays set until setTitleChanged clears it.
     */
    public void setWindowTitle(final String title) {
        windowTitle = title;
        titleChanged = true;
    }

    /**
     * Does nothing when already in the requested state. When the two buffers differ in size and a
     * callback is attached, resizeBuffer brings the newly active buffer to the other's size;
     * alternateScreen is already updated then, so the alternate screen is cut or padded rather
     * than reflowed.
     */
    protected final void setAlternateScreen(boolean alternate) {

        if (alternateScreen != alternate) {
            alternateScreen = alternate;

            if (alternate) {
                buffer = buffers[1];

                if ((buffer.getColumns() != buffers[0].getColumns() || buffer.getRows() != buffers[0]
                        .getRows()) && callback != null) {
                    resizeBuffer(buffers[0].getRows(),
                            buffers[0].getColumns());
                }
                // Copied after the resize, because reflowRows resets the active screen's margins.
                altScrollTop = mainScrollTop;
                altScrollBottom = mainScrollBottom;
                // Entering the alternate screen marks no row, while leaving it marks every row.
                clearDirtyLines();
            } else {
                buffer = buffers[0];

                if ((buffer.getColumns() != buffers[1].getColumns() || buffer.getRows() != buffers[1]
                        .getRows()) && callback != null) {
                    resizeBuffer(buffers[1].getRows(),
                            buffers[1].getColumns());
                }
                markAllDirty();
            }
        }
    }

    /**
     * The column is clamped to the screen. Origin mode 0 ignores the margins; a nonzero mode holds
     * y inside them only while the current row is on the matching side of each margin, and mode 2
     * always holds it. Example with margins 5..10 and y 3: mode 1 with the cursor on row 2 keeps
     * 3, while mode 2 moves it to 5. The old and new rows are both repainted.
     */
    public void setCursorPosition(int x, int y, int originMode) {

        int cursorRow = getCursorRow();
        int scrollTop = getScrollTop();
        int scrollBottom = getScrollBottom();

        if (x < 0) {
            x = 0;
        }
        if (x >= getColumns()) {
            x = getColumns() - 1;
        }

        if (originMode != 0 && (cursorRow >= scrollTop || originMode == 2) && y < scrollTop) {
            y = scrollTop;
        }
        if (originMode != 0 && (cursorRow <= scrollBottom || originMode == 2) && y > scrollBottom) {
            y = scrollBottom;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= getRowCount()) {
            y = getRowCount() - 1;
        }

        setCursorColumn(x);
        setCursorRow(y);

        markDirty(cursorRow);
        markDirty(y);
    }

    protected void insertRowsAt(boolean moveScreenUp, int scrollTop, int scrollBottom) {

        // A region of a single row does nothing.
        if (scrollTop < scrollBottom) {
            int offset = buffer.getScreenOffset();

            // Copying from the bottom up moves each row before it is overwritten; copying downward
            // from the top would repeat the first row through the region.
            for (int j = scrollBottom - 1; j >= scrollTop; j--) {

                TerminalCell[] line = buffer.getLine(offset + j);

                buffer.setLine(offset + (j + 1), line);
            }

            // The top row gets a new blank line, so it no longer shares an array with the row
            // below.
            buffer.setLine(offset + scrollTop, buffer.createBlankLines(getColumns()));
            markDirtyRange(scrollTop - 1, scrollBottom + 1);
        }
    }

    /**
     * Applies codes args[0] through args[offset], capped at the array's end; an empty array resets
     * all styles. Codes 5, 6 and 25 do nothing, and any other code outside the listed ones and the
     * color ranges resets every style.
     */
    public void applyGraphicRendition(int[] args, int offset) {

        AttributeState textStyles = buffer.getCurrentAttributes();

        if (args.length == 0) {
            textStyles.reset();
        } else {

            // offset is an inclusive last index, e.g. 2 with {38, 5, 196} reads all three values.
            int last = Math.min(offset, args.length - 1);

            for (int i = 0; i <= last; i++) {
                int code = args[i];

                if (code == -1 || code == 0) {
                    textStyles.reset();
                } else if (code == 1) {
                    textStyles.setBold(true);
                } else if (code == 4) {
                    textStyles.setUnderline(true);
                } else if (code == 5) {
                } else if (code == 6) {
                } else if (code == 7) {
                    textStyles.setInverse(true);
                } else if (code == 10) {
                    textStyles.setAlternateCharset(false);
                } else if (code == 11) {
                    textStyles.setAlternateCharset(true);
                } else if (code == 21) {
                    textStyles.setBold(false);
                } else if (code == 22) {
                    textStyles.setBold(false);
                } else if (code == 24) {
                    textStyles.setUnderline(false);
                } else if (code == 25) {
                } else {
                    // 38 and 48 fall inside the foreground and background ranges, so these flags
                    // also tell the extended branch which layer to set.
                    boolean foreground = isForegroundColor(code);
                    boolean background = isBackgroundColor(code);

                    if (!foreground && !background) {
                        textStyles.reset();
                    } else if (isExtendedColor(code)) {
                        // A sequence cut short stops the whole parse, keeping what was set before
                        // it.
                        if (i + 1 > last) {
                            break;
                        }
                        i++;
                        int colorMapping = args[i];

                        if (colorMapping == 5) {
                            if (i + 1 > last) {
                                break;
                            }
                            i++;
                            int colorIndex = args[i];
                            if (foreground) {
                                textStyles.setForegroundIndex(colorIndex);
                            } else {
                                textStyles.setBackgroundIndex(colorIndex);
                            }

                        } else if (colorMapping == 2) {
                            // Direct color needs three more values after the 2; e.g. {48, 2, 10,
                            // 20, 30} sets the background color from red 10, green 20, blue 30.
                            if (i + 3 > last) {
                                break;
                            }
                            i++;
                            int red = args[i];
                            i++;
                            int green = args[i];
                            i++;
                            int blue = args[i];

                            if (foreground) {
                                textStyles.setForegroundColor(Integer.valueOf(Color.rgb(red, green, blue))); // Set the fg color
                            } else {
                                textStyles.setBackgroundColor(Integer.valueOf(Color.rgb(red, green, blue))); // Set the bg color
                            }
                        }
                    } else if (foreground) {
                        // Codes 30..37 give indexes 0..7 and 90..97 give 8..15, e.g. 91 gives 9;
                        // 39 gives -1 and also clears any direct color.
                        textStyles.setForegroundIndex(getForegroundIndex(code));
                        if (isDefaultForeground(code)) {
                            textStyles.setForegroundColor(null);
                        }

                    } else {
                        textStyles.setBackgroundIndex(getBackgroundIndex(code));
                        if (isDefaultBackground(code)) {
                            textStyles.setBackgroundColor(null);
                        }
                    }
                }
            }
        }
    }

    public void reportDeviceStatus(int mode, boolean priv) {

        // Modes 0 and 3 are ignored; of the others only 5 and 6 reply.
        if (mode != 0 && mode != 3) {

            if (mode == 5) {
                sendBytes(DeviceStatus.OK_REPORT);
            } else if (mode == 6) {

                // Example: cursor at column 9 of row 4 outside origin mode replies ESC[5;10R, with
                // a ? after the bracket when priv is set; in origin mode the row counts from the
                // top margin.
                int xpos = getCursorColumn() + 1;
                int ypos = getCursorRow();

                if (buffer.isOriginMode()) {
                    ypos -= getScrollTop();
                }
                ypos++;
                String str3 = priv ? String.format(Locale.US, "%c[?%d;%dR", '\u001b', ypos, xpos) : String.format(
                        Locale.US, "%c[%d;%dR", '\u001b', ypos, xpos);
                sendBytes(str3.getBytes());
            }
        }
    }

    /**
     * Without a callback the bytes are dropped.
     */
    public void sendBytes(final byte[] data) {
        if (callback != null) {
            callback.sendBytes(data);
        }
    }

    public void setRenderSettings(final TerminalSettings renderSettings) {
        // The renderer gets the settings first and the field second; draw and drawScrolled take
        // the line height from the field.
        renderer.setRenderSettings(renderSettings);
        this.renderSettings = renderSettings;
    }

    public void draw(Canvas canvas, int x, int y) {
        canvas.translate(0, renderSettings.getLineHeight());
        renderer.draw(canvas, renderSettings, x, y);
        canvas.translate(0, -renderSettings.getLineHeight());
    }


    public void setAttributes(final TextAttributes attributes) {
        try {
            // The renderer gets the clone; if cloning fails the failure is reported and the old
            // attributes stay.
            renderer.setAttributes(attributes.clone());
        } catch (CloneNotSupportedException e) {
            ExceptionReporter.getDefaultInstance().getReporter().reportException(e);
        }
    }

    public void setCursorPosition(final CompletionRecord completionRecord) {
        // Stores a flat index of row * columns + column, e.g. row 2, column 5 with 80 columns
        // gives 165, which getCursorPixelPosition splits back.
        cursorPosition = completionRecord;
        if (cursorPosition != null) {
            cursorPosition.setSelection(getCursorRow() * getBuffer().getColumns() + getCursorColumn());
        }
    }

    /**
     * Both codes also fall inside the plain color ranges checked below.
     */
    private static final boolean isExtendedColor(int i) {
        return i == 38 || i == 48;
    }

    /**
     * 40..49 and 100..107, so 48 and 49 count here as well as 40..47.
     */
    private static final boolean isBackgroundColor(int i) {
        return 40 <= i && i <= 49 || 100 <= i && i <= 107;
    }

    private static final boolean isDefaultBackground(int i) {
        return i == 49;
    }

    private static final boolean isForegroundColor(int i) {
        return 30 <= i && i <= 39 || 90 <= i && i <= 97;
    }

    private static final boolean isDefaultForeground(int i) {
        return i == 39;
    }

    /**
     * 43 gives 3 and 103 gives 11; 48 lies in the background range but not in 40..47, so it gives
     * -1.
     */
    private static final int getBackgroundIndex(int i) {
        if (i == 49) { // Default background color
            return -1;
        } else if (40 <= i && i <= 47) {
            return (i - 40);
        } else if (100 <= i && i <= 107) {
            return (i - 100) + 8;
        }

        return -1;
    }

    /**
     * 33 gives 3 and 93 gives 11; 38 lies in the foreground range but not in 30..37, so it gives
     * -1.
     */
    private static final int getForegroundIndex(int i) {
        if (i == 39) { // Default foreground color
            return -1;
        } else if (30 <= i && i <= 37) {
            return (i - 30);
        } else if (90 <= i && i <= 97) {
            return (i - 90) + 8;
        }

        return -1;
    }

    public void onTextReceived(String subStr) {

    }

    public void onErrorReceived(String text) {

    }

    public void onWarning(String process) {

    }

}
