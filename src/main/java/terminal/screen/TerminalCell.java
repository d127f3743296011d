/*
 * Holds one screen character and the style it is drawn with. equals and hashCode cover both
 * character and style, while isSameStyle compares style alone and gives false for a null cell. The
 * character is fixed, and only code in this package can restyle a cell.
 */
package terminal.screen;

/**
 * One character cell of the screen: the character and the style it is drawn with.
 */
public class TerminalCell {
    private final char c;
    private CellStyle style;

    public TerminalCell(char c, CellStyle style) {
        this.c = c;
        this.style = style;
    }

    public char getChar() {
        return c;
    }

    public CellStyle getStyle() {
        return style;
    }

    void setStyle(CellStyle style) {
        this.style = style;
    }

    public boolean isSameStyle(TerminalCell other) {
        return other != null && style.equals(other.style);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TerminalCell)) return false;
        TerminalCell that = (TerminalCell) o;
        return c == that.c && style.equals(that.style);
    }

    @Override
    public int hashCode() {
        return c * 31 + style.hashCode();
    }
}
