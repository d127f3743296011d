package app.terminal.emulator;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.settings.AttributeFactory;
import app.settings.TerminalSettings;
import app.settings.TextAttributes;
import terminal.screen.CellStyle;
import terminal.screen.CellUtils;
import terminal.screen.TerminalCell;

/**
 * Draws the emulator's rows in the colours of a colour scheme. The canvas is expected shifted down
 * by one line, so row r is drawn above the line (r + 1) * lineHeight, the baseline one descent up.
 */
class EmulatorRenderer {
    private final TerminalEmulator emulator;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();
    private TextAttributes attributes = AttributeFactory.createEmulationConfig(AttributeFactory.getDefaultColorScheme());
    private boolean blinkFlag = true;

    EmulatorRenderer(TerminalEmulator emulator) {
        this.emulator = emulator;
    }

    TextAttributes getAttributes() {
        return attributes;
    }

    void setAttributes(TextAttributes attributes) {
        this.attributes = attributes;
    }

    void setRenderSettings(TerminalSettings settings) {
        textPaint.setTypeface(settings.getTypeface());
        textPaint.setTextSize(settings.getFontSize());
    }

    /** The cursor is drawn in the phase where the flag is set, so toggling it makes the cursor blink. */
    void setBlinkFlag(boolean blinkFlag) {
        this.blinkFlag = blinkFlag;
    }

    void draw(Canvas canvas, TerminalSettings settings, int x, int y) {
        BufferSnapshot snapshot = emulator.getSnapshot();
        int cursorRow = emulator.isCursorVisible() && blinkFlag
                ? emulator.getCursorRow() + emulator.getBottomIndex() - emulator.getTopIndex() : -1;
        drawRows(canvas, settings, snapshot, x, y, cursorRow);
    }

    /** Draws the rows without the cursor, for a view scrolled away from it. */
    void drawScrolled(Canvas canvas, TerminalSettings settings, int x, int y) {
        drawRows(canvas, settings, emulator.getSnapshot(), x, y, -1);
    }

    private void drawRows(Canvas canvas, TerminalSettings settings, BufferSnapshot snapshot, int x, int y, int cursorRow) {
        int charWidth = settings.getCharWidth();
        int lineHeight = settings.getLineHeight();
        int cursorColumn = Math.min(emulator.getCursorColumn(), snapshot.getColumns() - 1);
        TerminalCell[][] lines = snapshot.getLines();

        for (int row = 0; row < snapshot.getRows() && row < lines.length; row++) {
            TerminalCell[] line = lines[row];
            float top = y + (row - 1) * lineHeight;
            float baseline = y + row * lineHeight - settings.getDescent();
            int start = 0;
            // Cells are drawn in runs of one style, and the cursor cell on its own.
            while (start < line.length && start < snapshot.getColumns()) {
                int end = start + 1;
                boolean cursor = row == cursorRow && start == cursorColumn;
                while (!cursor && end < line.length && end < snapshot.getColumns() && line[end].isSameStyle(line[start])
                        && !(row == cursorRow && end == cursorColumn)) {
                    end++;
                }
                CellStyle style = line[start].getStyle();
                boolean inverse = style.isInverse() != emulator.isReverseVideo() != cursor;
                int foreground = color(style.getForeground(), true, style.isBold());
                int background = color(style.getBackground(), false, false);
                fillPaint.setColor(inverse ? foreground : background);
                canvas.drawRect(x + start * charWidth, top, x + end * charWidth, top + lineHeight, fillPaint);
                if (!style.isInvisible()) {
                    textPaint.setColor(inverse ? background : foreground);
                    textPaint.setFakeBoldText(style.isBold());
                    textPaint.setUnderlineText(style.isUnderline());
                    for (int i = start; i < end; i++) {
                        char c = CellUtils.getChar(line[i]);
                        if (c != ' ' && c != CellUtils.FILL_CELL.getChar()) {
                            canvas.drawText(String.valueOf(c), x + i * charWidth, baseline, textPaint);
                        } else if (style.isUnderline()) {
                            canvas.drawText(" ", x + i * charWidth, baseline, textPaint);
                        }
                    }
                }
                start = end;
            }
        }
    }

    /** A cell colour: the scheme default, a palette entry (bold brightens the first eight), or direct RGB. */
    private int color(int value, boolean foreground, boolean bold) {
        if (value == CellStyle.DEFAULT_COLOR) {
            return foreground ? attributes.getForegroundColor(0xffffffff, bold) : attributes.getBackgroundColor(0xff000000);
        }
        if ((value & CellStyle.RGB_FLAG) != 0) {
            return 0xff000000 | (value & 0xffffff);
        }
        return attributes.getColor(bold && value < 8 ? value + 8 : value);
    }
}
