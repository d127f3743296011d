package terminal.screen;

import app.settings.AttributeState;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of one screen and its scrollback. Line indexes are absolute: the scrollback comes
 * first, the screen starts at screenOffset, and the view drawn starts at drawOffset (equal to
 * screenOffset unless the user has scrolled back). The cursor row is absolute too. A cursor
 * column equal to the column count means a wrap is pending.
 */
public class ScreenBuffer {
    /**
     * The number of lines the scrollback keeps above the screen.
     */
    private static final int DEFAULT_SCROLLBACK = 1000;
    /** DEC special graphics for the characters 0x60 to 0x7e. */
    private static final String LINE_DRAWING = "\u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b"
            + "\u2518\u2510\u250c\u2514\u253c\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502"
            + "\u2264\u2265\u03c0\u2260\u00a3\u00b7";

    public int columns;
    public int rows;
    public int cursorColumn;
    public int cursorRow;
    public int screenOffset;
    private int drawOffset;
    private int scrollbackLimit = DEFAULT_SCROLLBACK;
    private final List<TerminalCell[]> lines = new ArrayList<>();
    private boolean[] tabStops;
    private final AttributeState currentAttributes = new AttributeState();
    private boolean originMode;
    private boolean autoWrap = true;
    private boolean insertMode;

    public ScreenBuffer(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        // Starts with exactly one screen of lines and no scrollback.
        for (int i = 0; i < rows; i++) {
            lines.add(createLine(columns));
        }
        tabStops = createTabStops(columns);
    }

    private static boolean[] createTabStops(int columns) {
        boolean[] stops = new boolean[columns];
        // Stops fall at 8, 16 and so on, and column 0 is never a stop. For example, 20 columns
        // give stops at 8 and 16.
        for (int i = 8; i < columns; i += 8) {
            stops[i] = true;
        }
        return stops;
    }

    private static TerminalCell[] createLine(int columns, char c, CellStyle style) {
        TerminalCell[] line = new TerminalCell[columns];
        for (int i = 0; i < columns; i++) {
            // Each cell is its own object, while all cells of the line share one style.
            line[i] = new TerminalCell(c, style);
        }
        return line;
    }

    /** A line of default blank cells. */
    public TerminalCell[] createLine(int columns) {
        return createLine(columns, ' ', CellUtils.SPACE_CELL.getStyle());
    }

    /** A line of blank cells in the current background colour, as erasing leaves it. */
    public TerminalCell[] createBlankLines(int columns) {
        return createLine(columns, ' ', eraseStyle());
    }

    /** A line of 'E', the screen alignment pattern. */
    public TerminalCell[] createFilledLines(int columns) {
        return createLine(columns, 'E', CellUtils.SPACE_CELL.getStyle());
    }

    private CellStyle eraseStyle() {
        int background = currentAttributes.getBackground();
        // The default background reuses SPACE_CELL's style, so erased cells equal fresh ones.
        return background == CellStyle.DEFAULT_COLOR ? CellUtils.SPACE_CELL.getStyle()
                : CellStyle.of(CellStyle.DEFAULT_COLOR, background, false, false, false, false, false, false);
    }

    /** Adds default lines at the end until the screen rows all exist. */
    private void fillScreenLines() {
        while (lines.size() < screenOffset + rows) {
            lines.add(createLine(columns));
        }
    }

    public TerminalCell[] getLine(int index) {
        return lines.get(index);
    }

    /** Setting the line just past the end, or further, adds lines up to it. */
    public void setLine(int index, TerminalCell[] line) {
        while (lines.size() <= index) {
            lines.add(createLine(columns));
        }
        lines.set(index, line);
    }

    public void insertLine(int index, TerminalCell[] line) {
        // Pads up to index, then inserts, pushing later lines down by one.
        while (lines.size() < index) {
            lines.add(createLine(columns));
        }
        lines.add(index, line);
    }

    /** An index past the end is ignored. */
    public void removeLine(int index) {
        if (index >= 0 && index < lines.size()) {
            lines.remove(index);
        }
    }

    public void clearLine(int index) {
        setLine(index, createLine(columns));
    }

    public int getLineCount() {
        return lines.size();
    }

    public TerminalCell[][] copyLines() {
        TerminalCell[][] copy = new TerminalCell[lines.size()][];
        for (int i = 0; i < copy.length; i++) {
            // Shallow: new row arrays holding the same cell objects.
            copy[i] = lines.get(i).clone();
        }
        return copy;
    }

    /** The rows drawn now, from the draw offset. */
    public TerminalCell[][] getScreenLines() {
        TerminalCell[][] screen = new TerminalCell[rows][];
        for (int i = 0; i < rows; i++) {
            int index = drawOffset + i;
            // Rows past the end read as a new blank line that is not stored.
            screen[i] = index < lines.size() ? lines.get(index) : createLine(columns);
        }
        return screen;
    }

    /** The cells drawn now, row after row, so row * columns + column indexes a cell. */
    public TerminalCell[] getVisibleCells() {
        TerminalCell[] cells = new TerminalCell[rows * columns];
        TerminalCell[][] screen = getScreenLines();
        for (int i = 0; i < rows; i++) {
            // Short lines leave nulls, which become SPACE_CELL below. Lines longer than columns
            // are cut.
            System.arraycopy(screen[i], 0, cells, i * columns, Math.min(columns, screen[i].length));
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == null) {
                cells[i] = CellUtils.SPACE_CELL;
            }
        }
        return cells;
    }

    /**
     * Adds a line under the screen and moves the screen and the cursor down onto it; the top screen
     * line joins the scrollback. A view at the bottom follows. The oldest lines past the scrollback
     * limit are dropped.
     */
    public void scrollUp() {
        // Read before the offsets change, so a view at the bottom keeps following.
        boolean atBottom = drawOffset == screenOffset;
        fillScreenLines();
        // Inserted just below the screen, so any lines already below move down one.
        lines.add(screenOffset + rows, createLine(columns));
        screenOffset++;
        cursorRow++;
        if (atBottom) {
            drawOffset = screenOffset;
        }
        // For example, with limit 1000 and screenOffset 1001, one line is removed and the offsets
        // and cursor shift back so they point to the same text.
        while (screenOffset > scrollbackLimit) {
            lines.remove(0);
            screenOffset--;
            cursorRow--;
            // A view scrolled back to the oldest line stays at 0 and now shows the next line.
            drawOffset = Math.max(0, drawOffset - 1);
        }
    }

    /** Moves the screen down by one line, over lines already in the buffer or new blank ones. */
    public void scrollScreen() {
        // The cursor keeps its absolute row, so it sits one row higher on the screen.
        screenOffset++;
        fillScreenLines();
    }

    /** Moves the screen up by one line of scrollback, if there is one. */
    public void scrollBack() {
        if (screenOffset > 0) {
            screenOffset--;
        }
        fillScreenLines();
    }

    public void setScrollbackLimit(int limit) {
        // A negative limit becomes 0, which drops all scrollback.
        scrollbackLimit = Math.max(0, limit);
        while (screenOffset > scrollbackLimit) {
            lines.remove(0);
            screenOffset--;
            cursorRow = Math.max(0, cursorRow - 1);
        }
        // Keeps the view from starting below the screen after lines were removed.
        drawOffset = Math.min(drawOffset, screenOffset);
    }

    /**
     * Writes c at the cursor in the current attributes and moves the cursor past it. A
     * double-width character takes two cells. Insert mode shifts the rest of the line right first.
     * Without a pending wrap done by the caller, a cursor past the end writes on the last column.
     */
    public void printChar(char c) {
        if (currentAttributes.isAlternateCharset() && c >= 0x60 && c <= 0x7e) {
            // Indexed from 0x60, so the table must hold exactly 31 chars.
            c = LINE_DRAWING.charAt(c - 0x60);
        }
        if (cursorColumn >= columns) {
            // With no wrap done by the caller, the last column is overwritten.
            cursorColumn = columns - 1;
        }
        // A wide char at the last column takes one cell. For example, with 80 columns and the
        // cursor at 79, the width is 1.
        int width = isWide(c) && cursorColumn + 1 < columns ? 2 : 1;
        TerminalCell[] line = lines.get(cursorRow);
        CellStyle style = currentAttributes.getStyle();
        if (insertMode) {
            // The cells pushed past the end are lost. For example, with 10 columns, cursor 3 and
            // width 1, cells 3 to 8 move to 4 to 9, and the old cell 9 is gone.
            System.arraycopy(line, cursorColumn, line, cursorColumn + width, columns - cursorColumn - width);
        }
        line[cursorColumn] = new TerminalCell(c, style);
        if (width == 2) {
            // A new cell with FILL_CELL's char and this style, not the shared FILL_CELL object.
            line[cursorColumn + 1] = new TerminalCell(CellUtils.FILL_CELL.getChar(), style);
        }
        cursorColumn += width;
    }

    private static boolean isWide(char c) {
        // Tests one UTF-16 char, so characters outside the Basic Multilingual Plane never count as
        // wide.
        return c >= 0x1100 && c <= 0x115f || c >= 0x2e80 && c <= 0x303e || c >= 0x3041 && c <= 0x33ff
                || c >= 0x3400 && c <= 0x4dbf || c >= 0x4e00 && c <= 0x9fff || c >= 0xa000 && c <= 0xa4cf
                || c >= 0xac00 && c <= 0xd7a3 || c >= 0xf900 && c <= 0xfaff || c >= 0xfe30 && c <= 0xfe4f
                || c >= 0xff00 && c <= 0xff60 || c >= 0xffe0 && c <= 0xffe6;
    }

    /**
     * Moves the cursor one column left. A BS control (true) from a pending wrap lands left of the
     * last column, as in xterm; the other form steps from the last column.
     */
    public void backspace(boolean control) {
        if (cursorColumn >= columns) {
            // For example, with 80 columns and a pending wrap at 80, BS lands on 78 and the other
            // form on 79.
            cursorColumn = control ? columns - 2 : columns - 1;
        } else if (cursorColumn > 0) {
            cursorColumn--;
        }
        // Guards a one-column screen, where columns - 2 is -1.
        cursorColumn = Math.max(0, cursorColumn);
    }

    public void carriageReturn() {
        cursorColumn = 0;
    }

    public void advanceTab() {
        // Moves to the next stop, or to the last column if there is none. For example, cursor 3
        // goes to 8 and cursor 8 goes to 16.
        int column = Math.min(cursorColumn + 1, columns);
        while (column < columns - 1 && !tabStops[column]) {
            column++;
        }
        cursorColumn = Math.min(column, columns - 1);
    }

    public void retreatTab() {
        // Moves to the previous stop, or to column 0. For example, cursor 20 goes to 16 and cursor
        // 8 goes to 0.
        int column = Math.min(cursorColumn, columns) - 1;
        while (column > 0 && !tabStops[column]) {
            column--;
        }
        cursorColumn = Math.max(column, 0);
    }

    /** Blanks width cells from (x, y), y counted from the screen top, for height rows; clipped to the screen. */
    public void eraseRegion(int x, int y, int width, int height) {
        int from = Math.max(0, x);
        int to = Math.min(columns, x + width);
        CellStyle style = eraseStyle();
        // Rows count from the screen top, and the region is clipped to the screen's rows.
        for (int row = Math.max(0, y); row < Math.min(rows, y + height); row++) {
            TerminalCell[] line = lines.get(screenOffset + row);
            for (int i = from; i < to && i < line.length; i++) {
                line[i] = new TerminalCell(' ', style);
            }
        }
    }

    /** Deletes count cells at (column, row of the screen); the rest of the line moves left and blanks fill the end. */
    public void deleteCharacters(int column, int row, int count) {
        TerminalCell[] line = lines.get(screenOffset + row);
        // Clamped to the cells right of column. For example, with 80 columns, column 78 and count
        // 5, only 2 cells are deleted.
        count = Math.max(0, Math.min(count, columns - column));
        System.arraycopy(line, column + count, line, column, columns - column - count);
        CellStyle style = eraseStyle();
        // The freed end takes the current erase background.
        for (int i = columns - count; i < columns; i++) {
            line[i] = new TerminalCell(' ', style);
        }
    }

    public boolean[] getTabStops() {
        // This is the live array, so changes made through it move the stops.
        return tabStops;
    }

    public AttributeState getCurrentAttributes() {
        return currentAttributes;
    }

    public int getScreenOffset() {
        return screenOffset;
    }

    public int getDrawOffset() {
        return drawOffset;
    }

    public void setDrawOffset(int drawOffset) {
        this.drawOffset = drawOffset;
    }

    public int getCursorColumn() {
        return cursorColumn;
    }

    public void setCursorColumn(int cursorColumn) {
        this.cursorColumn = cursorColumn;
    }

    public int getCurrentRow() {
        return cursorRow;
    }

    public void setCurrentRow(int cursorRow) {
        this.cursorRow = cursorRow;
    }

    public int getRows() {
        return rows;
    }

    /** The screen gets exactly rows lines: lines under it are dropped and missing ones added. */
    public void setRows(int rows) {
        this.rows = rows;
        // Shrinking drops the screen's bottom lines, and growing adds blank ones.
        while (lines.size() > screenOffset + rows) {
            lines.remove(lines.size() - 1);
        }
        fillScreenLines();
        drawOffset = Math.min(drawOffset, screenOffset);
    }

    public int getColumns() {
        return columns;
    }

    /**
     * A count of columns, not pixels.
     */
    public int getWidth() {
        return columns;
    }

    /** Tab stops start again every eight columns. */
    public void setColumns(int columns) {
        // Existing lines keep their length. getVisibleCells copes with lines shorter or longer
        // than columns.
        this.columns = columns;
        tabStops = createTabStops(columns);
    }

    public boolean isOriginMode() {
        return originMode;
    }

    public void setOriginMode(boolean originMode) {
        this.originMode = originMode;
    }

    public boolean isAutoWrap() {
        return autoWrap;
    }

    public void setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
    }

    public void setInsertMode(boolean insertMode) {
        this.insertMode = insertMode;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (TerminalCell[] line : getScreenLines()) {
            for (TerminalCell cell : line) {
                text.append(CellUtils.getChar(cell));
            }
            // Every row, including the last, ends in CRLF. Fill cells add their '\0' char.
            text.append("\r\n");
        }
        return text.toString();
    }
}
