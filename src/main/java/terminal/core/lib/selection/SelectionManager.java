/*
 * Keeps one text selection over the emulator's buffer and turns touch events into changes of its
 * two ends. onTouch maps each event to a cell, and the listener hears of new, cleared and
 * cancelled selections and of edge scrolls, while onScroll moves the dragged end when the view
 * scrolls. When a drag ends, the status listener gets the text as lines. appendSelection,
 * getSelectionRect and draw all read the ends in reading order through ordered(), so the two ends
 * may cross freely.
 */
package terminal.core.lib.selection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.valmenex.terminal.view.TerminalView;
import com.valmenex.terminal.view.TerminalViewListener;

import app.settings.AttributeFactory;
import app.settings.TerminalSettings;
import app.settings.TextAttributes;
import app.terminal.emulator.TerminalEmulator;
import app.terminal.session.TerminalSession;
import terminal.screen.CellUtils;
import terminal.screen.ScreenBuffer;
import terminal.screen.TerminalCell;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Text selection on the emulator's screen in copy mode. The two ends are cells with absolute line
 * indexes of the screen buffer, so a selection stays on its text while the view scrolls. The first
 * touch starts a selection on the cell under it and a drag moves its end; later touches drag the
 * end nearest to them, and a tap away from both ends cancels it. Dragging at the top or bottom row
 * asks the listener to scroll.
 */
public class SelectionManager {
    /**
     * The shading colour is set once in the constructor, so a later change of scheme does not
     * recolour the selection.
     */
    private final Paint paint = new Paint();
    private SelectionListener listener;
    private TerminalViewListener statusListener;
    private TerminalSettings settings;
    private TerminalSession session;
    /**
     * The view last seen by onTouch, kept only for its padding when rects are computed and shading
     * is drawn; before any touch the padding counts as zero.
     */
    private View view;

    private boolean active;
    private int startColumn, startLine, endColumn, endLine;
    /** 1 drags the start, 2 the end, 0 a tap that may cancel. */
    private int dragging;
    /**
     * Whether the current gesture has dragged an end, so that lifting after a drag is not taken
     * for a cancelling tap.
     */
    private boolean moved;

    public SelectionManager(Context context, TextAttributes attributes, TerminalViewListener statusListener) {
        this.statusListener = statusListener;
        TextAttributes colors = attributes != null ? attributes
                : AttributeFactory.createEmulationConfig(AttributeFactory.getDefaultColorScheme());
        // The scheme's foreground keeps its RGB bits and gets alpha 0x60 (96 of 255), so a white
        // foreground 0xffffffff gives translucent 0x60ffffff.
        paint.setColor((colors.getForegroundColor(0xffffffff, false) & 0xffffff) | 0x60000000);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setStatusListener(TerminalViewListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setSettings(TerminalSettings settings) {
        this.settings = settings;
    }

    public void setSession(TerminalSession session) {
        this.session = session;
    }

    public boolean isActive() {
        return active;
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (session == null || settings == null) {
            return false;
        }
        view = v;
        TerminalEmulator emulator = session.getEmulator();
        // The pixel offset inside the padding is divided by the cell size and clamped to the
        // screen. For example, x 130 with padding 10 and a char width of 12 gives column 10, and a
        // touch left of the padding gives column 0.
        int column = Math.max(0, Math.min(emulator.getColumns() - 1,
                (int) (event.getX() - v.getPaddingLeft()) / settings.getCharWidth()));
        int row = Math.max(0, Math.min(emulator.getRowCount() - 1,
                (int) (event.getY() - v.getPaddingTop()) / settings.getLineHeight()));
        // Adding the top index turns the screen row into an absolute buffer line, so the ends stay
        // on their text when the view scrolls.
        int line = emulator.getTopIndex() + row;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                if (!active) {
                    startColumn = endColumn = column;
                    startLine = endLine = line;
                    active = true;
                    dragging = 2;
                    notifyChanged(true);
                } else if (isNear(column, line, endColumn, endLine)) {
                    dragging = 2;
                } else if (isNear(column, line, startColumn, startLine)) {
                    dragging = 1;
                } else {
                    dragging = 0;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 0) {
                    return true;
                }
                moved = true;
                if (dragging == 1) {
                    startColumn = column;
                    startLine = line;
                } else {
                    endColumn = column;
                    endLine = line;
                }
                // Each move event on the top row asks for one line up and each on the bottom row
                // for one line down. On a one-row screen both tests match and the upward scroll
                // wins.
                if (listener != null && row == 0) {
                    listener.onScroll(1, false);
                } else if (listener != null && row == emulator.getRowCount() - 1) {
                    listener.onScroll(1, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging == 0 && !moved) {
                    clearSelection();
                    if (listener != null) {
                        listener.onCancel();
                    }
                } else if (active && statusListener != null && v instanceof TerminalView) {
                    // The split keeps trailing empty strings (limit -1), so a selection whose last
                    // row is blank still yields an empty final line.
                    ArrayList<String> lines = new ArrayList<>(Arrays.asList(getSelectionInfo().split("\n", -1)));
                    statusListener.onGestureText((TerminalView) v, lines, event);
                }
                // Resetting to 0 here means a scroll between gestures moves the end, not the
                // start.
                dragging = 0;
                return true;
            default:
                // Other actions, such as ACTION_CANCEL, are not consumed and leave the drag state
                // as it was.
                return false;
        }
    }

    private static boolean isNear(int column, int line, int cellColumn, int cellLine) {
        // A touch counts as on an end when it is at most one line and two columns away. For an end
        // at (10, 50), a touch at (12, 51) is near but one at (13, 50) is not.
        return Math.abs(line - cellLine) <= 1 && Math.abs(column - cellColumn) <= 2;
    }

    /** Moves the dragged end (the end, when none is dragged) along with a scroll of the view. */
    public void onScroll(int lines, boolean down) {
        if (!active) {
            return;
        }
        // The sign comes only from down, so lines may be given as a count of either sign. With
        // endLine 5, three lines up gives 2; the result is clamped to the buffer's first and last
        // lines.
        int delta = down ? Math.abs(lines) : -Math.abs(lines);
        int last = session.getEmulator().getBuffer().getLineCount() - 1;
        if (dragging == 1) {
            startLine = Math.max(0, Math.min(last, startLine + delta));
        } else {
            endLine = Math.max(0, Math.min(last, endLine + delta));
        }
    }

    public void selectAll() {
        if (session == null) {
            return;
        }
        TerminalEmulator emulator = session.getEmulator();
        startColumn = 0;
        startLine = 0;
        endColumn = emulator.getColumns() - 1;
        endLine = emulator.getBottomIndex() + emulator.getRowCount() - 1;
        active = true;
        notifyChanged(true);
    }

    public void clearSelection() {
        if (active) {
            active = false;
            notifyChanged(false);
        }
    }

    private void notifyChanged(boolean changed) {
        if (listener != null) {
            listener.onSelectionChanged(changed);
        }
    }

    /** The first cell of the selection in reading order, then the last: {column, line, column, line}. */
    private int[] ordered() {
        // Ends are compared by line first and then by column. For example, start (5, 10) and end
        // (2, 8) come back as {2, 8, 5, 10}, and two ends on one line at columns 7 and 3 are
        // swapped.
        if (startLine < endLine || (startLine == endLine && startColumn <= endColumn)) {
            return new int[]{startColumn, startLine, endColumn, endLine};
        }
        return new int[]{endColumn, endLine, startColumn, startLine};
    }

    /**
     * Appends the selected text: trailing blanks of each row dropped, rows joined by a line break
     * unless the next row continues a wrapped line. Returns the number of characters appended.
     */
    public int appendSelection(StringBuilder out) {
        if (!active || session == null) {
            return 0;
        }
        int before = out.length();
        int[] range = ordered();
        ScreenBuffer buffer = session.getEmulator().getBuffer();
        int columns = buffer.getColumns();
        // Stopping at the buffer's line count means an end left beyond the buffer after it shrank
        // ends the copy instead of failing.
        for (int line = range[1]; line <= range[3] && line < buffer.getLineCount(); line++) {
            TerminalCell[] cells = buffer.getLine(line);
            int from = line == range[1] ? range[0] : 0;
            int to = line == range[3] ? range[2] : columns - 1;
            StringBuilder row = new StringBuilder();
            for (int i = from; i <= to && i < cells.length; i++) {
                if (cells[i] != CellUtils.FILL_CELL) {
                    row.append(CellUtils.getChar(cells[i]));
                }
            }
            int end = row.length();
            // Only plain spaces are trimmed, and only at the end of each row, so leading
            // indentation is kept.
            while (end > 0 && row.charAt(end - 1) == ' ') {
                end--;
            }
            out.append(row, 0, end);
            // No break follows the last row, and none is added where the next line's first cell
            // carries the wrapped flag, so a long line that wrapped over two rows copies as one
            // line.
            if (line < range[3] && !(line + 1 < buffer.getLineCount() && buffer.getLine(line + 1).length > 0
                    && CellUtils.isWrapped(buffer.getLine(line + 1)[0]))) {
                out.append('\n');
            }
        }
        // The count is measured as growth of the builder, so text already in it is neither counted
        // nor changed.
        return out.length() - before;
    }

    /** The selected text. */
    public String getSelectionInfo() {
        StringBuilder text = new StringBuilder();
        appendSelection(text);
        return text.toString();
    }

    /**
     * Where the menu anchors, in view pixels: around the selected rows for copying, on the last
     * touched end for pasting.
     */
    public Rect getSelectionRect(boolean copy) {
        if (session == null || settings == null) {
            return new Rect();
        }
        int top = session.getEmulator().getTopIndex();
        int charWidth = settings.getCharWidth();
        int lineHeight = settings.getLineHeight();
        int left = view != null ? view.getPaddingLeft() : 0;
        int offsetTop = view != null ? view.getPaddingTop() : 0;
        if (!copy) {
            // The paste anchor is one cell at the moving end. With top 100, endLine 103, endColumn
            // 4, a char width of 10, a line height of 20 and no padding, it is Rect(40, 60, 50,
            // 80).
            int y = offsetTop + (endLine - top) * lineHeight;
            int x = left + endColumn * charWidth;
            return new Rect(x, y, x + charWidth, y + lineHeight);
        }
        int[] range = ordered();
        boolean oneRow = range[1] == range[3];
        // A one-row selection is boxed from its first to its last column, while one spanning rows
        // takes the full width. Lines above the view give a negative top.
        return new Rect(left + (oneRow ? range[0] : 0) * charWidth,
                offsetTop + (range[1] - top) * lineHeight,
                left + (oneRow ? range[2] + 1 : session.getEmulator().getColumns()) * charWidth,
                offsetTop + (range[3] - top + 1) * lineHeight);
    }

    /** Shades the selected cells of the rows in view. */
    public void draw(Canvas canvas) {
        if (!active || session == null || settings == null) {
            return;
        }
        TerminalEmulator emulator = session.getEmulator();
        int top = emulator.getTopIndex();
        int charWidth = settings.getCharWidth();
        int lineHeight = settings.getLineHeight();
        int left = view != null ? view.getPaddingLeft() : 0;
        int offsetTop = view != null ? view.getPaddingTop() : 0;
        int[] range = ordered();
        // Only rows in view are visited, so shading costs at most one rect per screen row however
        // long the selection is.
        for (int row = 0; row < emulator.getRowCount(); row++) {
            int line = top + row;
            if (line < range[1] || line > range[3]) {
                continue;
            }
            int from = line == range[1] ? range[0] : 0;
            // Middle rows of the range are shaded to the emulator's last column; only the first
            // and last rows stop at the selection's own columns.
            int to = line == range[3] ? range[2] : emulator.getColumns() - 1;
            canvas.drawRect(left + from * charWidth, offsetTop + row * lineHeight,
                    left + (to + 1) * charWidth, offsetTop + (row + 1) * lineHeight, paint);
        }
    }
}
