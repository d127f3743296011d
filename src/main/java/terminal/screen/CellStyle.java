package terminal.screen;

/**
 * How one cell is drawn. Colours are -1 for the scheme default, 0 to 255 for a palette index, or
 * RGB_FLAG plus a 24-bit colour. A style is not changed once cells use it; a change makes a new one.
 */
public class CellStyle {
    public static final int DEFAULT_COLOR = -1;
    /**
     * Bit 24 lies above any palette index and any 24-bit colour. For example, red 0xff0000 is
     * stored as 0x1ff0000, distinct from index 0 to 255.
     */
    public static final int RGB_FLAG = 0x1000000;

    /**
     * Each flag is its own bit, so they combine with | and test with &.
     */
    static final int BOLD = 1;
    static final int UNDERLINE = 2;
    static final int INVERSE = 4;
    static final int BLINK = 8;
    static final int INVISIBLE = 16;
    static final int ALT_CHARSET = 32;
    /** Marks the first cell of a row that continues the row above it. */
    static final int WRAPPED = 64;

    final int foreground;
    final int background;
    final int flags;

    public CellStyle() {
        this(DEFAULT_COLOR, DEFAULT_COLOR, 0);
    }

    public CellStyle(CellStyle other) {
        this(other.foreground, other.background, other.flags);
    }

    CellStyle(int foreground, int background, int flags) {
        this.foreground = foreground;
        this.background = background;
        this.flags = flags;
    }

    public static CellStyle of(int foreground, int background, boolean bold, boolean underline, boolean inverse,
                               boolean blink, boolean invisible, boolean alternateCharset) {
        // WRAPPED is never set here, so a style built by of() always clears a row's wrap mark.
        int flags = (bold ? BOLD : 0) | (underline ? UNDERLINE : 0) | (inverse ? INVERSE : 0) | (blink ? BLINK : 0)
                | (invisible ? INVISIBLE : 0) | (alternateCharset ? ALT_CHARSET : 0);
        return new CellStyle(foreground, background, flags);
    }

    CellStyle withFlag(int flag, boolean on) {
        // Returns a new style and leaves this one unchanged for the cells that share it.
        return new CellStyle(foreground, background, on ? flags | flag : flags & ~flag);
    }

    public int getForeground() {
        return foreground;
    }

    public int getBackground() {
        return background;
    }

    public boolean isBold() {
        return (flags & BOLD) != 0;
    }

    public boolean isUnderline() {
        return (flags & UNDERLINE) != 0;
    }

    public boolean isInverse() {
        return (flags & INVERSE) != 0;
    }

    public boolean isInvisible() {
        return (flags & INVISIBLE) != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CellStyle)) return false;
        CellStyle that = (CellStyle) o;
        // Compares by value, so styles made separately with the same fields are equal. hashCode
        // uses the same three fields.
        return foreground == that.foreground && background == that.background && flags == that.flags;
    }

    @Override
    public int hashCode() {
        return (foreground * 31 + background) * 31 + flags;
    }
}
