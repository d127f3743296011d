/*
 * Holds the terminal's look (typeface, size, colors, cursor, line limits) and the pixel metrics
 * that come from the font. Each change of typeface or font size remeasures cell width, line
 * height, tab width, ascent and descent with a short-lived Android Paint. The no-argument
 * constructor applies the defaults; equals compares every field, and hashCode uses a subset of
 * them.
 */
package app.settings;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class TerminalSettings {
    /**
     * padding and cursorBlink start at 0 and false, because the defaults do not set them.
     */
    private Typeface typeface;
    private int fontSize;
    private char cursorChar;
    private int cursorColor;
    private int foregroundColor;
    private int backgroundColor;
    private int selectionColor;
    private int historyLines;
    /**
     * These measured fields are written only by measureFontMetrics and have no setters.
     */
    private int lineHeight;
    private int charWidth;
    private int tabWidth;
    private int maxLines;
    private int rowHeight;
    private int ascent;
    private int descent;
    private int padding;
    private boolean cursorBlink;

    public TerminalSettings() {
       applyDefaults(12, '\u2588');
    }

    /**
     * The typeface is set before the size, and each setter remeasures; the first pass runs while
     * fontSize is still 0, and the setFontSize call then leaves metrics for size 12.
     */
    private void applyDefaults(int size, char cursor) {
        setTypeface(Typeface.MONOSPACE);
        setFontSize(size);
        setCursorChar(cursor);
        setBackgroundColor(Color.BLACK);
        setForegroundColor(Color.WHITE);
        setCursorColor(Color.GREEN);
        setSelectionColor(Color.YELLOW);
        setHistoryLines(100);
        setMaxLines(200);
    }

    private int measureLineHeight(Typeface typeface, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTypeface(typeface);

        // Full line height from the lowest pixel to the highest: top is negative above the
        // baseline, so a top of -14 and a bottom of 4 give 18.
        return paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top;
    }

    private int measureAscent(Typeface typeface, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTypeface(typeface);

        // Returns FontMetricsInt.top, the signed distance above the baseline, so getAscent is
        // normally negative rather than a height.
        return paint.getFontMetricsInt().top;
    }

    private int measureDescent(Typeface typeface, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTypeface(typeface);

        return paint.getFontMetricsInt().bottom;
    }

    private void measureFontMetrics() {
        // The cell width is the average advance over this long sample string; rowHeight is
        // measured exactly like lineHeight.
        charWidth = measureCharWidth(typeface, fontSize, "The_string_of_text_of_big_length_enough_to_properly_measure_size");
        lineHeight = measureLineHeight(typeface, fontSize);
        rowHeight = measureLineHeight(typeface, fontSize);
        // tabWidth is the measured width of one tab character in this font, not a multiple of the
        // cell width.
        tabWidth = measureCharWidth(typeface, fontSize,String.valueOf('\t'));
        ascent = measureAscent(typeface, fontSize);
        descent = measureDescent(typeface, fontSize);
    }

    private int measureCharWidth(Typeface typeface, int fontSize, String text) {
        Paint paint = new Paint();
        paint.setColor(getForegroundColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);

        // Total width divided by the character count, truncated toward zero: text 453.6 px wide
        // over 64 characters gives 7.0875, stored as 7.
        return (int) (paint.measureText(text, 0, text.length()) / text.length());
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setSelectionColor(int selectionColor) {
        this.selectionColor = selectionColor;
    }

    public void setCursorBlink(boolean cursorBlink) {
        this.cursorBlink = cursorBlink;
    }

    public boolean isCursorBlink() {
        return cursorBlink;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        // Remeasures on every call, so charWidth, lineHeight and the other metrics match the new
        // size before this returns.
        measureFontMetrics();
    }

    @Override
    public String toString() {
        // Uses CRLF line breaks, and the typeface is printed through its own toString.
        return String.format("Terminal Settings\r\n" +
                        "Font name: %s\r\n" +
                        "Font size: %d\r\n",
                typeface, fontSize);
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        measureFontMetrics();
    }

    public void setCursorChar(char cursorChar) {
        this.cursorChar = cursorChar;
    }

    public void setCursorColor(int cursorColor) {
        this.cursorColor = cursorColor;
    }

    public void setHistoryLines(int historyLines) {
        this.historyLines = historyLines;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int getCharWidth() {
        return charWidth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass is never equal to a
        // TerminalSettings.
        if (o == null || TerminalSettings.class != o.getClass()) return false;

        TerminalSettings that = (TerminalSettings) o;

        if (cursorChar != that.cursorChar) return false;
        if (fontSize != that.fontSize) return false;
        if (lineHeight != that.lineHeight) return false;
        if (charWidth != that.charWidth) return false;
        if (tabWidth != that.tabWidth) return false;
        if (rowHeight != that.rowHeight) return false;
        if (ascent != that.ascent) return false;
        if (descent != that.descent) return false;
        if (historyLines != that.historyLines) return false;
        if (maxLines != that.maxLines) return false;
        if (backgroundColor != that.backgroundColor) return false;
        if (foregroundColor != that.foregroundColor) return false;
        if (cursorColor != that.cursorColor) return false;
        if (selectionColor != that.selectionColor) return false;
        if (cursorBlink != that.cursorBlink) return false;
        if (padding != that.padding) return false;
        // Requires a non-null typeface, as does hashCode; the constructor's defaults provide one.
        return typeface.equals(that.typeface);
    }

    @Override
    public int hashCode() {
        // Hashes only cursorChar, typeface, fontSize, lineHeight and charWidth, all of which
        // equals also compares, so equal objects hash alike; any field added here must be compared
        // in equals too.
        int result = cursorChar;
        result = 31 * result + typeface.hashCode();
        result = 31 * result + fontSize;
        result = 31 * result + lineHeight;
        result = 31 * result + charWidth;
        return result;
    }
}
