package app.terminal.emulator;

import terminal.screen.TerminalCell;

/**
 * The rows the renderer draws in one pass, reused from pass to pass.
 */
class BufferSnapshot {
    private int rows;
    private int columns;
    private TerminalCell[][] lines;

    BufferSnapshot(int rows, int columns, TerminalCell[][] lines) {
        this.rows = rows;
        this.columns = columns;
        this.lines = lines;
    }

    int getRows() {
        return rows;
    }

    void setRows(int rows) {
        this.rows = rows;
    }

    int getColumns() {
        return columns;
    }

    void setColumns(int columns) {
        this.columns = columns;
    }

    TerminalCell[][] getLines() {
        return lines;
    }

    void setLines(TerminalCell[][] lines) {
        this.lines = lines;
    }
}
