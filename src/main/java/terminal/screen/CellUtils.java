package terminal.screen;

/**
 * Shared cells and the style changes made on single cells.
 */
public final class CellUtils {
    /** A blank cell in the default style, as erasing leaves it. */
    public static final TerminalCell SPACE_CELL = new TerminalCell(' ', new CellStyle());
    /** The right half of a double-width character; it is not drawn. */
    public static final TerminalCell FILL_CELL = new TerminalCell('\0', new CellStyle());

    private CellUtils() {
    }

    /** A missing cell reads as a space. */
    public static char getChar(TerminalCell cell) {
        return cell == null ? ' ' : cell.getChar();
    }

    /**
     * Gives the cell a style built from these attributes. Screen-wide reverse video is applied by
     * the renderer when it draws, so it is not stored in the cell.
     */
    public static void applyStyle(TerminalCell cell, int background, int foreground, boolean bold,
                                  boolean underline, boolean inverse, boolean blink, boolean invisible,
                                  boolean alternateCharset, boolean reverseVideo) {
        // The new style has no WRAPPED flag. Restyling the first cell of a continued row ends its
        // wrap mark.
        cell.setStyle(CellStyle.of(foreground, background, bold, underline, inverse, blink, invisible, alternateCharset));
    }

    /** True when the cell starts a row that continues the row above (see setWrapped). */
    public static boolean isWrapped(TerminalCell cell) {
        // Expects the cell to have a style. A null cell or style throws.
        return (cell.getStyle().flags & CellStyle.WRAPPED) != 0;
    }

    public static void setWrapped(TerminalCell cell, boolean wrapped) {
        // Replaces the style rather than changing it, since styles may be shared.
        cell.setStyle(cell.getStyle().withFlag(CellStyle.WRAPPED, wrapped));
    }
}
